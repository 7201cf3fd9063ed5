// Stand-in for the mobile SDK's REST request: a method, a path (relative to the instance URL, or a
// full URL) and an optional JSON body.
package com.salesforce.androidsdk.rest

import org.json.JSONObject

class RestRequest(val method: RestMethod, val path: String, val requestBody: JSONObject? = null) {

    enum class RestMethod { GET, PATCH }

    companion object {
        private fun notificationPath(apiVersion: String, notificationId: String) =
            "/services/data/$apiVersion/connect/notifications/$notificationId"

        fun getRequestForNotification(apiVersion: String, notificationId: String) =
            RestRequest(RestMethod.GET, notificationPath(apiVersion, notificationId))

        /** Sets the notification's read and seen flags; a null flag is left as it is. */
        fun getRequestForNotificationUpdate(apiVersion: String, notificationId: String, read: Boolean?, seen: Boolean?) =
            RestRequest(
                RestMethod.PATCH,
                notificationPath(apiVersion, notificationId),
                JSONObject().apply {
                    read?.let { put("read", it) }
                    seen?.let { put("seen", it) }
                }
            )
    }
}
