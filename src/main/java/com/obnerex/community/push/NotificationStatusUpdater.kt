/*
 * Marks one notification as read on the server for the logged-in user, running on the IO
 * dispatcher. markRead returns quietly when no LoggedIn user is present. Otherwise it builds a
 * notification-update REST request with the app's API version and sends it synchronously through
 * that user's rest client. Every outcome is only logged (success as info, a non-success status as
 * a warning, a thrown error as an error), so callers never see a failure.
 */
package com.obnerex.community.push

import android.content.Context

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationStatusUpdater(
    private val userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    suspend fun markRead(context: Context, notificationId: String) {
        withContext(Dispatchers.IO) {
            // Any user state other than LoggedIn ends the call here, without sending a request or
            // logging.
            if (userManager.user !is User.LoggedIn) {
                return@withContext
            }

            val apiVersion = ApiVersionStrings.getVersionNumber(context)
            // The true argument is what marks the notification read; the last argument is left
            // null.
            val restRequest = RestRequest.getRequestForNotificationUpdate(apiVersion, notificationId, true, null)
            try {
                // sendSync blocks the calling thread, which is why the whole body runs inside
                // Dispatchers.IO.
                val response = userManager.user.restClient.sendSync(restRequest)
                if (response.isSuccess) {
                    GlobalServices.logger.i("Push marked as read. ID: $notificationId")
                } else {
                    GlobalServices.logger.w("Mark push notification ID:$notificationId REST call failed with ${response.statusCode}")
                }
            } catch (t: Throwable) {
                // Errors from building or sending the request are logged here instead of rethrown,
                // so markRead completes normally.
                GlobalServices.logger.e("Failed to mark notification as read. ID: $notificationId", t)
            }
        }
    }
}
