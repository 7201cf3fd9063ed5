/*
 * Decides what happens when the web view is about to navigate to a URL. The URL is first
 * classified into an action using the activity's auth config, and a marker recording that action
 * and the URL is logged. The action is then carried out: front-door links depend on the user's
 * auth state, logout links sign the user out, and managed links other than WithinApp go to the
 * activity to display. An error action shows a toast. Side effects run in coroutines on the
 * activity's scope, and the boolean result is returned without waiting for them.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.widget.Toast
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.toast
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarker.CommunityOverrideUrlLoading
import com.obnerex.community.marker.GlobalMarker.SessionRefreshMayStart
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.sdk.AuthState.IsLoggedIn
import com.obnerex.community.sdk.AuthState.LoggingOut
import com.obnerex.community.sdk.AuthState.NotLoggedIn
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.sessionrefresh.SessionRefreshManager
import com.obnerex.community.startgate.StartActivity
import com.obnerex.community.uri.UrlLocation.FrontDoor
import com.obnerex.community.uri.UrlLocation.Logout
import com.obnerex.community.uri.UrlLocation.Managed
import com.obnerex.community.webview.OverrideUrlLoadingAction.ShowErrorToast
import com.obnerex.community.webview.OverrideUrlLoadingAction.ShowLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Coroutines launched here use the activity as their scope, and markers go to the given marker
 * scope.
 */
class OverrideUrlLoadingManager(
    private val activity: CommunitiesWebviewActivity,
    private val sessionRefreshManager: SessionRefreshManager,
    private val userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>
) : CoroutineScope by activity, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Returns false only for Managed.WithinApp locations; every other action is handled here and
     * returns true.
     */
    fun shouldOverrideUrlLoading(url: String): Boolean {
        val overrideUrlAction = getOverrideUrlLoadingAction(url, activity.authConfig)

        // The marker is logged for every action, before the action is dispatched.
        launch {
            mark(CommunityOverrideUrlLoading) {
                attributes(JSONObject().put("action", overrideUrlAction.toString()).put("url", url))
            }
        }

        return when (overrideUrlAction) {
            is ShowLocation -> {
                when (val destination = overrideUrlAction.location) {
                    FrontDoor -> {
                        launch {
                            // Auth state is read inside the coroutine when it runs, not when the
                            // URL arrived.
                            when (userManager.authState) {
                                // Login is skipped if the activity is already finishing.
                                NotLoggedIn -> if (!activity.isFinishing) userManager.login()
                                LoggingOut -> GlobalServices.logger.w("A session refresh was requested but the user is logging out. Ignoring it.")
                                IsLoggedIn -> {
                                    // For a logged-in user, a forced session refresh is requested
                                    // before the activity is replaced.
                                    mark(SessionRefreshMayStart) {}

                                    sessionRefreshManager.refreshIfNeeded(true)

                                    // This activity finishes and StartActivity opens, but only
                                    // after refreshIfNeeded has returned.
                                    activity.finish()
                                    activity.startActivity(
                                        // Make sure we keep all the data from incoming Intent and then
                                        // just change the class.
                                        Intent(activity.intent).setClassName(
                                            activity,
                                            StartActivity::class.java.name
                                        )
                                    )
                                }
                            }
                        }
                        true
                    }
                    Logout -> {
                        // Logout is given the activity and runs asynchronously, while true is
                        // returned right away.
                        launch { userManager.logout(activity) }
                        true
                    }
                    is Managed.External -> {
                        activity.show(destination)
                        true
                    }
                    is Managed.ExternalBrowser -> {
                        activity.show(destination)
                        true
                    }
                    is Managed.InAppBrowser -> {
                        activity.show(destination)
                        true
                    }
                    is Managed.WithinApp -> false
                }
            }

            ShowErrorToast -> {
                // The toast is launched on the activity's scope, like every other side effect in
                // this method.
                launch { toast("That link could not be opened.", Toast.LENGTH_LONG) }
                true
            }
        }
    }
}
