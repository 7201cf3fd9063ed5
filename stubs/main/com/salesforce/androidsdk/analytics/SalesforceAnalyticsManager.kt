// Stand-in for the mobile SDK's analytics entry point: one analytics manager per user and
// community (and one for guests), with its events stored under the app's files dir.
package com.salesforce.androidsdk.analytics

import android.os.Build
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.File

/**
 * Unlike the SDK's class, this stub has no switch to turn analytics off and no way to publish the
 * stored events.
 */
class SalesforceAnalyticsManager private constructor(val analyticsManager: AnalyticsManager) {

    companion object {
        private val instances = mutableMapOf<String, SalesforceAnalyticsManager>()

        fun getInstance(account: UserAccount, communityId: String?): SalesforceAnalyticsManager =
            instance("${account.orgId}_${account.userId}_${communityId ?: "internal"}")

        fun getUnauthenticatedInstance(): SalesforceAnalyticsManager = instance("unauthenticated")

        /** Null before the SDK manager is built. */
        fun getDeviceAppAttributes(): DeviceAppAttributes? = SalesforceSDKManager.instance?.let { sdk ->
            val context = sdk.appContext
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            DeviceAppAttributes(
                appVersion = packageInfo.versionName.orEmpty(),
                appName = context.applicationInfo.loadLabel(context.packageManager).toString(),
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                osName = "android",
                deviceModel = Build.MODEL.orEmpty(),
                deviceManufacturer = Build.MANUFACTURER.orEmpty(),
                deviceId = sdk.deviceId,
            )
        }

        @Synchronized
        private fun instance(key: String): SalesforceAnalyticsManager = instances.getOrPut(key) {
            val filesDir = SalesforceSDKManager.getInstance().appContext.filesDir
            SalesforceAnalyticsManager(AnalyticsManager(File(filesDir, "sdk_analytics/$key")))
        }
    }
}
