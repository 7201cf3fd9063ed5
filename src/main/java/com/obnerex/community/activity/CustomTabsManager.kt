/*
 * Opens links outside the WebView, either in a Custom Tab bound to Chrome or in whatever app
 * handles the link, and records a marker for each outcome. The manager observes the activity
 * lifecycle: ON_START binds the Custom Tabs service and creates a session whose navigation
 * callbacks resume or pause the SessionManager, and ON_STOP unbinds it. The three show overloads
 * pick the route from the kind of UrlLocation.Managed they receive.
 */
package com.obnerex.community.activity

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.R
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.toast
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.uri.androidUri
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URI

class CustomTabsManager(
    private val activity: CommunitiesWebviewActivity,
    private val sessionManager: SessionManager,
    markerScope: MarkerScope<GlobalMarker>
) : LifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Assigned only in install(), so uninstall() must not run before the first ON_START, or
     * reading it throws.
     */
    private lateinit var serviceConnection: CustomTabsServiceConnection
    /**
     * Stays null until the service connects and again after it disconnects; a tab opened then has
     * no session, so its show and hide events never reach the SessionManager.
     */
    private var session: CustomTabsSession? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun install() {
        serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0L)
                // The callback's events are the only place the SessionManager is updated or paused
                // by Custom Tabs.
                session = client.newSession(object : CustomTabsCallback() {
                    // Keeps the session alive while a tab is shown and pauses it once the tab is hidden
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        when (navigationEvent) {
                            // Runs in the activity's lifecycleScope, so the suspend update is
                            // cancelled if the activity is destroyed first.
                            TAB_SHOWN -> activity.lifecycleScope.launch {
                                sessionManager.update()
                            }
                            TAB_HIDDEN -> activity.lifecycleScope.launch {
                                // The marker is recorded before pausing, so it is logged even if
                                // the pause then suspends or fails.
                                mark(GlobalMarker.CustomTabsTabHidden)
                                sessionManager.pause()
                            }
                        }
                    }
                })
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                session = null
            }
        }

        // Binds to Chrome by package name only; without it no session is created and tabs open
        // with a null session.
        CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", serviceConnection)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun uninstall() {
        activity.unbindService(serviceConnection)
    }

    /**
     * Hands the raw string to any app that accepts ACTION_VIEW; on success and on failure the same
     * marker is logged, as normal or as error.
     */
    private suspend fun startActivity(data: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data)))
            mark(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("uri", data))
            }
        } catch (e: ActivityNotFoundException) {
            // No app accepted the intent, so the user is told and the failure is marked with the
            // URI.
            toast("There are no installed apps that can open that link.", Toast.LENGTH_LONG)
            markError(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("uri", data))
            }
        }
    }

    /**
     * Opens the URI in a Custom Tab themed with the app colours, reusing the session when one
     * exists.
     */
    private suspend fun showCustomTab(uri: URI) {
        try {
            CustomTabsIntent.Builder(session)
                .setToolbarColor(ContextCompat.getColor(activity, R.color.facadePrimary))
                .setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.primaryDark))
                .setShowTitle(true)
                .setStartAnimations(activity, R.anim.right_in, R.anim.abc_fade_out)
                .setExitAnimations(activity, R.anim.left_in, R.anim.abc_fade_out)
                .build()
                .launchUrl(activity, uri.toURL().androidUri)
            mark(GlobalMarker.CustomTabsTabShown) {
                attributes(JSONObject().put("uri", uri.toString()))
            }
        } catch (e: MalformedURLException) {
            // Reached when URI.toURL() rejects the URI, such as a scheme URL has no handler for;
            // the URI then goes to an external app instead.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, uri.androidUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            mark(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("uri", uri.toString()))
            }
        }
    }

    suspend fun show(external: UrlLocation.Managed.External) {
        startActivity(external.data)
    }

    /**
     * Unlike External, the URL comes from the managed URL, converted to text.
     */
    suspend fun show(externalBrowser: UrlLocation.Managed.ExternalBrowser) {
        startActivity(externalBrowser.managedUrl.value.toString())
    }

    suspend fun show(inAppBrowser: UrlLocation.Managed.InAppBrowser) {
        showCustomTab(inAppBrowser.managedUrl.value)
    }

    private fun Int.hasFlag(flag: Int) = this and flag == flag
}
