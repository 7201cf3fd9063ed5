/*
 * Starts file downloads through Android's system DownloadManager on behalf of the webview
 * activity. enqueue branches on the current user. A guest sees a login dialog on the main thread.
 * For a logged-in user, DownloadRequestProcessor resolves the id and field type to a URL, MIME
 * type and file name, which are queued with the user's bearer token before a snackbar is shown.
 * Unsupported or failed lookups record an error marker and throw to the caller.
 */
package com.obnerex.community.downloads

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.snack
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.uri.androidUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommunityNativeDownloadManager(private val activity: CommunitiesWebviewActivity,
                                     private val userManager: UserManager,
                                     private val markerScope: MarkerScope<GlobalMarker>
) : NativeDownloadManager, MarkerScope<GlobalMarker> {

    /**
     * Forwarding this property makes every mark and markError call in this class land in the
     * injected scope's manager.
     */
    override val markerManager: MarkerManager<GlobalMarker>
        get() = markerScope.markerManager

    override suspend fun enqueue(id: SfdcId, fieldType: String) {
        when (val user = userManager.user) {
            is User.Guest -> promptForLogin()
            is User.LoggedIn -> {
                // A fresh processor is created for each call, bound to this logged-in user.
                val dlReqProc = DownloadRequestProcessor(activity, user, markerScope)

                when (val downloadable = dlReqProc.findFile(id, fieldType)) {
                    is FindDownloadableResult.Downloadable -> {
                        val dlManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        // DownloadManager fetches the file itself, so the Authorization header
                        // adds the user's REST client token. The notification stays visible while
                        // running and after completion, and both Wi-Fi and mobile networks are
                        // allowed.
                        val request = DownloadManager.Request(downloadable.url.androidUri)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                                .setMimeType(downloadable.mimeType)
                                .setTitle(downloadable.fileName)
                                .addRequestHeader("Authorization", "Bearer ${user.restClient.authToken}")
                        dlManager.enqueue(request)
                        notifyDownloadStarted()
                    }
                    is FindDownloadableResult.Unsupported -> {
                        // Both failure branches mark the same marker used on success, then throw.
                        // The exception message alone tells "UnsupportedFile" from "Error".
                        markError(GlobalMarker.NativeDownloadsEnqueuedFileInAndroidDownloadManager)
                        throw Exception("UnsupportedFile")
                    }
                    is FindDownloadableResult.Error -> {
                        markError(GlobalMarker.NativeDownloadsEnqueuedFileInAndroidDownloadManager)
                        throw Exception("Error")
                    }
                }
                // Reached only after a Downloadable result, because the other two branches throw
                // first.
                mark(GlobalMarker.NativeDownloadsEnqueuedFileInAndroidDownloadManager)
            }
        }
    }

    private suspend fun notifyDownloadStarted() {
        snack(activity.getString(R.string.downloadStarted), activity.binding.coordinator, 4000)
    }

    /**
     * Prompts user for login to access the file.
     */
    private suspend fun promptForLogin() = withContext(Dispatchers.Main) {
        // The dialog is built and shown on the main thread. This marker records that it appeared,
        // before the user makes any choice.
        mark(GlobalMarker.NativeDownloadsPromptedLogin)
        AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setMessage(R.string.download_log_in_message)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    activity.launch { mark(GlobalMarker.NativeDownloadsDeclinedLogin) }
                    // The click listeners are not suspending, so the suspending mark call is
                    // launched in the activity's coroutine scope.
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.download_log_in_proceed) { dialog, _ ->
                    dialog.dismiss()
                    activity.launch { mark(GlobalMarker.NativeDownloadsAcceptedLogin) }
                    // This starts login only. Nothing here retries the download once login
                    // succeeds.
                    activity.authenticate(null)
                }.show()
    }
}
