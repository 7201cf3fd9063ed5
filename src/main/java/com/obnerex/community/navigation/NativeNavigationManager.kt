package com.obnerex.community.navigation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.toast
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.mark
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.sessionrefresh.SessionRefreshManager
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.webview.CommunityWebChromeClient
import com.obnerex.community.webview.CommunityWebView
import com.obnerex.community.webview.CommunityWebViewClient
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.OverrideUrlLoadingManager
import com.obnerex.community.webview.PromiseJsInterface
import com.obnerex.community.webview.WebkitManager
import com.obnerex.community.webview.wrapInLoadingView
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebViewImpl

/**
 * Navigation of the community screen that other parts of the app may drive.
 */
interface CurrentNavDelegate {
    /**
     * Loads [url] in the community web view.
     */
    suspend fun loadUrl(url: URL): UrlLoaderState
}

/**
 * Runs the community screen's web view: builds it as a Cordova web view with the community's
 * clients and JavaScript interfaces, loads the community (and deep links) into it, and passes the
 * activity's lifecycle, results and saved state on to it.
 */
class NativeNavigationManager(
    private val activity: CommunitiesWebviewActivity,
    private val logger: Logger,
    private val webkitManager: WebkitManager,
    private val userManager: UserManager,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val nativeDownloadManager: NativeDownloadManager,
    private val sessionRefreshManager: SessionRefreshManager,
    private val markerScope: MarkerScope<GlobalMarker>
) : CurrentNavDelegate, CoroutineScope by activity, MarkerScope<GlobalMarker> by markerScope {

    /** Cordova's activity side for the web view: plugin activity results and permissions. */
    private val cordovaInterface = CordovaInterfaceImpl(activity)

    /**
     * One preferences object is shared by the engine and by Cordova's init.
     */
    private val preferences = CordovaPreferences()
    /**
     * Kept as a Lazy, not a delegate, so onDestroy can ask isInitialized() and the web view can be
     * handed on without being created.
     */
    private val lazyWebView = lazy { CommunityWebView(activity) }
    /**
     * The engine, Cordova view and chrome client all wrap that one web view and are built on first
     * use.
     */
    private val engine by lazy { CommunityWebViewEngine(lazyWebView.value, preferences) }
    private val cordovaWebView by lazy { CordovaWebViewImpl(engine) }
    private val webChromeClient by lazy { CommunityWebChromeClient(activity, logger, engine) }

    /** Completed by [onCreate] once the web view is built and on screen. */
    private val ready = CompletableDeferred<CommunityWebView>()

    /**
     * One instance, shared by the JavaScript interfaces, every URL loader and the native load time
     * set in onResume.
     */
    private val internalBridgeJsInterface by lazy {
        InternalBridgeJsInterface(logger, networkConnectivity, ailtnSendLogsHandler, userManager, activity, markerScope)
    }

    private val jsInterfaceManager by lazy {
        JsInterfaceManager(
            logger,
            activity,
            lazyWebView,
            internalBridgeJsInterface,
            BridgeJsInterface(logger, nativeDownloadManager, activity, markerScope),
            PromiseJsInterface(),
            File(INJECTED_JS_ASSET)
        )
    }

    private val webViewUrlLoader by lazy { WebViewUrlLoader(lazyWebView) }

    /**
     * Null until onCreate; load() then gives NotLoaded without loading anything.
     */
    private var urlLoader: UrlLoader? = null

    /** A deep link of the activity's intent, loaded on the next resume. */
    private var pendingDeepLink: DeepLink? = null

    fun isReady(): Boolean = ready.isCompleted

    suspend fun getWebView(): CommunityWebView = ready.await()

    /**
     * Waits for onCreate, so the client is handed out only after it is set on the web view.
     */
    suspend fun getWebChromeClient(): CommunityWebChromeClient {
        ready.await()
        return webChromeClient
    }

    /**
     * Builds the web view and puts it, with its loading overlay, under the screen's content.
     */
    fun onCreate() {
        // Creates the web view first, since the engine and Cordova view below wrap it.
        val webView = lazyWebView.value
        // The plugin manager exists only after init, so onCordovaInit must follow it.
        cordovaWebView.init(cordovaInterface, emptyList(), preferences)
        cordovaInterface.onCordovaInit(cordovaWebView.pluginManager)
        webView.webChromeClient = webChromeClient
        webView.webViewClient = CommunityWebViewClient(
            engine,
            OverrideUrlLoadingManager(activity, sessionRefreshManager, userManager, markerScope),
            GlobalServices.requestInterceptor,
            onPageStarted = { webView.loadingIndicator?.visibility = View.VISIBLE },
            onPageFinished = {
                webView.loadingIndicator?.visibility = View.GONE
                launch {
                    // The sources are injected again after every finished page; a read failure is
                    // logged and the page stays as it is.
                    try {
                        jsInterfaceManager.injectSources()
                    } catch (e: IOException) {
                        logger.e("Could not inject the JavaScript sources", e)
                    }
                }
            }
        )
        // The version is set from the user agent before the check below reads it.
        webkitManager.setVersionFromUserAgent(webView.settings.userAgentString)
        launch {
            // An unusable WebView gets a marker and a long toast, but loading goes on.
            if (webkitManager.getVersion() is WebkitManager.Version.Invalid) {
                mark(GlobalMarker.CommunityWebkitUpgradeShown)
                toast("Update Android System WebView to use the community.", Toast.LENGTH_LONG)
            }
        }
        // Index 0 puts the web view under the coordinator's other children.
        activity.binding.coordinator.addView(
            webView.wrapInLoadingView(),
            0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The loader takes the community URL as it is now; a later change needs a new loader.
        urlLoader = newUrlLoader()
        // The launch intent's deep link, loaded by onResume.
        pendingDeepLink = GlobalServices.deepLinkManager.parse(activity.intent)
        // ready completes only after the interfaces are injected, so no load that awaits ready
        // starts before page scripts can reach them.
        launch {
            jsInterfaceManager.injectInterfaces()
            ready.complete(webView)
        }
    }

    /**
     * A null intent is ignored. Cordova hears of the intent only once ready, and the pending deep
     * link is replaced by whatever this intent parses to.
     */
    fun onNewIntent(intent: Intent?) {
        if (intent == null) return
        if (ready.isCompleted) cordovaWebView.onNewIntent(intent)
        pendingDeepLink = GlobalServices.deepLinkManager.parse(intent)
    }

    /**
     * Before onCreate finishes, Cordova is not told of the start.
     */
    fun onStart() {
        if (ready.isCompleted) cordovaWebView.handleStart()
    }

    /**
     * Loads the pending deep link, or else the community unless it has loaded already.
     */
    suspend fun onResume() {
        // Suspends until onCreate has finished, then lets Cordova resume.
        ready.await().also { cordovaWebView.handleResume(true) }
        val deepLink = pendingDeepLink
        // Cleared before loading so a later resume does not open the same link again.
        pendingDeepLink = null
        (end(GlobalMarker.NativeLoad) as? End.Marker)?.let { internalBridgeJsInterface.nativeLoadTime = it.event.duration }
        load { loader ->
            when (deepLink) {
                null -> loader.loadUrl(null)
                is DeepLink.PageRef -> loader.openRecord(deepLink.pageRef, communityLocation())
                is DeepLink.Location -> when (val location = deepLink.location) {
                    is UrlLocation.Managed.WithinApp -> loader.loadUrl(location.managedUrl.value)
                    // Links that open outside the community screen leave the community loading
                    // behind them.
                    is UrlLocation.Managed.InAppBrowser -> { activity.show(location); loader.loadUrl(null) }
                    is UrlLocation.Managed.ExternalBrowser -> { activity.show(location); loader.loadUrl(null) }
                    is UrlLocation.Managed.External -> { activity.show(location); loader.loadUrl(null) }
                }
            }
        }
    }

    /**
     * Only Cordova's state is saved here.
     */
    fun onSaveInstanceState(outState: Bundle) {
        cordovaInterface.onSaveInstanceState(outState)
    }

    /**
     * Restores Cordova's pending results; the intent (which the activity may have pointed at the
     * last page) is read again for a deep link.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        cordovaInterface.restoreInstanceState(savedInstanceState)
        pendingDeepLink = GlobalServices.deepLinkManager.parse(activity.intent)
    }

    fun onDestroy() {
        // The lazy chain would otherwise create a web view only to destroy it.
        if (lazyWebView.isInitialized()) cordovaWebView.handleDestroy()
    }

    /**
     * True when Cordova took the result (a plugin started the activity).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean =
        cordovaInterface.onActivityResult(requestCode, resultCode, intent)

    /**
     * Cordova hands the result to the plugin that asked for the permissions.
     */
    fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * The new user's session is started in the web view by loading the community again.
     */
    suspend fun onUserSwitched() {
        // Clearing history keeps Back from leading to the previous user's pages; the new loader
        // takes the current community URL.
        ready.await().clearHistory()
        urlLoader = newUrlLoader()
        load { it.loadUrl(null) }
    }

    /**
     * Unlike a plain load, reset() makes the loader load the community again even if it has loaded
     * already.
     */
    suspend fun reloadUrl() {
        ready.await()
        load { loader ->
            loader.reset()
            loader.loadUrl(null)
        }
    }

    /**
     * Tells the web app (its `window.refreshNotifications`) that notifications changed.
     */
    suspend fun refreshNotifications() {
        // The check leaves pages without that function alone; the script's result is ignored.
        getWebView().evaluateJavascript("$REFRESH_NOTIFICATIONS && $REFRESH_NOTIFICATIONS()", null)
    }

    override suspend fun loadUrl(url: URL): UrlLoaderState {
        ready.await()
        // toURI() throws for a URL that is not a valid URI.
        return load { it.loadUrl(url.toURI()) }
    }

    /**
     * Runs [block] on the current loader; once no load is in flight, the splash ends whatever the
     * outcome.
     */
    private suspend fun load(block: suspend (UrlLoader) -> UrlLoaderState): UrlLoaderState {
        // Without a loader the state is NotLoaded.
        val state = urlLoader?.let { block(it) } ?: UrlLoaderState.NotLoaded
        // Any state but Loading, including NotLoaded and failures, ends the splash; the value is
        // written only when it changes.
        if (state != UrlLoaderState.Loading && activity.viewModel.experience.value != Experience.SplashDismissed) {
            activity.viewModel.experience.value = Experience.SplashDismissed
        }
        return state
    }

    /**
     * Reads the community URL at the time of the call, so a loader made after a user switch
     * follows the current community.
     */
    private fun newUrlLoader(): UrlLoader = CommunityUrlLoader(
        communityLocation(),
        FrontDoorManager(userManager),
        markerScope,
        webViewUrlLoader,
        internalBridgeJsInterface
    )

    private fun communityLocation(): URI = GlobalServices.currentCommunityUrl.value

    private companion object {
        /** The asset with the script put into every page of the community. */
        const val INJECTED_JS_ASSET = "community.js"
        const val REFRESH_NOTIFICATIONS = "window.refreshNotifications"
    }
}
