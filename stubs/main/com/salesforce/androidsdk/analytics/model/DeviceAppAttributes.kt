// Stand-in for the mobile SDK's device and app attributes sent with analytics.
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

/**
 * Unlike the SDK's class, this stub carries no native app type, SDK version or client id.
 */
class DeviceAppAttributes(
    val appVersion: String,
    val appName: String,
    val osVersion: String,
    val osName: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val deviceId: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("appVersion", appVersion)
        .put("appName", appName)
        .put("osVersion", osVersion)
        .put("osName", osName)
        .put("deviceModel", deviceModel)
        .put("deviceManufacturer", deviceManufacturer)
        .put("deviceId", deviceId)
}
