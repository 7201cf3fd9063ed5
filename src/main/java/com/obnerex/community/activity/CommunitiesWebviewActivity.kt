/*
 * Hosts the community web experience on top of the Salesforce Cordova activity, but turns off
 * Cordova's own view and config setup and hands the web view, navigation, downloads and session
 * refresh to a NativeNavigationManager built lazily from GlobalServices. Lifecycle observers added
 * at construction gate creation, resume and back presses, and track loading of the auth config.
 * Every coroutine runs in one main-thread scope that onDestroy cancels, and global markers (cold,
 * warm and native start, session refresh) are started and ended around lifecycle events. onResume
 * resumes navigation and checks the biometric lock only after the auth config reports success. The
 * last web URL is saved with the instance state and written back into the intent on restore.
 */
package com.obnerex.community.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.SessionManagerObserver
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MarketingCloudManager
import com.obnerex.community.databinding.MainScreenBinding
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.IsCommunitySelectedUrlSource
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marker.end
import com.obnerex.community.marker.isStarted
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.setColdStart
import com.obnerex.community.marker.setIsLoggedIn
import com.obnerex.community.marker.setPlaygroundUsageSnapshot
import com.obnerex.community.marker.start
import com.obnerex.community.navigation.CurrentNavDelegate
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.push.markNotificationAsRead
import com.obnerex.community.sdk.AuthState
import com.obnerex.community.sdk.User
import com.obnerex.community.sessionrefresh.SessionRefreshManager
import com.obnerex.community.sessionrefresh.StartSessionRefreshDelegate
import com.obnerex.community.startgate.StartGateDroidGapDelegate
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.webview.FileChooserManager
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.phonegap.ui.SalesforceDroidGapActivity
import com.salesforce.androidsdk.rest.RestClient
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine

/**
 * Implements CoroutineScope and MarkerScope by delegation, so the launch, start, mark and end
 * calls inside the class use a main-thread scope and the global marker manager.
 */
class CommunitiesWebviewActivity :
    SalesforceDroidGapActivity(),
    CoroutineScope,
    MarkerScope<GlobalMarker> {

    /**
     * CoroutineScope Implementation
     */
    private val coroutineScopeDelegate: CoroutineScope = MainScope()
    /**
     * Every launch in this class uses this context, so cancel() in onDestroy stops all pending
     * work, including a resume that is still waiting for the auth config.
     */
    override val coroutineContext: CoroutineContext get() = coroutineScopeDelegate.coroutineContext

    /**
     * Set by [recreate]; while true, [onSaveInstanceState] does not save the last URL.
     */
    private var activityReset = false

    /**
     * If true, [finish] will be called during onResume.
     */
    private var shouldFinishOnResume = false

    /**
     * MarkerScope implementation
     */
    private val markerScopeDelegate: GlobalMarkerScope = GlobalServices.markerScope
    /**
     * The manager comes from the global marker scope, which is also handed to the custom tabs,
     * download and session refresh helpers, so they share one set of markers.
     */
    override val markerManager: MarkerManager<GlobalMarker> get() = markerScopeDelegate.markerManager

    val webKitManager: WebkitManager by lazy { WebkitManager() }

    /**
     * Lifecycle Observers
     */
    private val customTabsManager: CustomTabsManager by lazy {
        // Lazy, but init passes it to addObserver, so it is created while the activity object is
        // being constructed.
        CustomTabsManager(this, GlobalServices.sessionManager, GlobalServices.markerScope)
    }

    /**
     * Shared with the navigation manager, which is built with this same instance.
     */
    internal val ailtnSendLogsHandler by lazy {
        AiltnSendLogsHandler(GlobalServices.logger, this, GlobalServices.communityEventStoreManager)
    }

    /**
     * Downloads
     */
    internal val nativeDownloadManager: CommunityNativeDownloadManager by lazy {
        CommunityNativeDownloadManager(
            this,
            GlobalServices.userManager,
            GlobalServices.markerScope
        )
    }

    /**
     * Recreates the activity after it has been in the background.
     */
    private val recreateAfterBackgroundObserver: RecreateAfterBackgroundObserver by lazy {
        RecreateAfterBackgroundObserver(this, GlobalServices.boxStore)
    }

    /**
     * Native Navigation
     */
    private val startSessionRefreshDelegate: StartSessionRefreshDelegate by lazy {
        // The callback routes a refresh that the session refresh manager starts back into
        // onStartSessionRefresh.
        StartSessionRefreshDelegate { onStartSessionRefresh() }
    }

    internal val sessionRefreshManager: SessionRefreshManager by lazy {
        // Built with the start delegate above, so a refresh it starts ends in Cordova's refresh,
        // and loadUrl completes that refresh when the placeholder URL comes back.
        SessionRefreshManager(
            startSessionRefreshDelegate,
            emptyList(),
            GlobalServices.userManager,
            GlobalServices.markerScope
        )
    }

    internal val nativeNavigationManager: NativeNavigationManager by lazy {
        // Creating this manager also creates the log handler, download manager and session refresh
        // manager, because it takes them as arguments. It is first touched in onCreate, after the
        // start gate has let creation through.
        NativeNavigationManager(
            this,
            GlobalServices.logger,
            webKitManager,
            GlobalServices.userManager,
            GlobalServices.networkConnectivity,
            ailtnSendLogsHandler,
            nativeDownloadManager,
            sessionRefreshManager,
            GlobalServices.markerScope
        )
    }

    /**
     * Exposes the navigation manager only through the CurrentNavDelegate type, the one that
     * deprecated loadUrl points callers to.
     */
    val currentNavDelegate: CurrentNavDelegate get() = nativeNavigationManager

    /**
     * Gates onCreate, onResume and back presses of this activity.
     */
    private val startGateDelegate: StartGateDroidGapDelegate by lazy {
        StartGateDroidGapDelegate(this)
    }

    /**
     * Tracks whether the auth config has been loaded; onResume waits for its success.
     */
    internal val authConfigLoadedManager: AuthConfigLoadedManager = AuthConfigLoadedManager(this)

    /**
     * Data Binding members.
     */
    val viewModel by lazy {
        // A new ViewModelStore is used rather than the activity's own, so each activity instance
        // gets a fresh MainViewModel instead of one kept from an earlier instance.
        ViewModelProvider(ViewModelStore(), defaultViewModelProviderFactory).get(MainViewModel::class.java)
    }

    internal val binding: MainScreenBinding by lazy {
        // Setting lifecycleOwner lets the layout observe the view model's LiveData, such as the
        // experience value that onCreate sets.
        MainScreenBinding.inflate(layoutInflater).apply {
            activity = this@CommunitiesWebviewActivity
            viewModel = this@CommunitiesWebviewActivity.viewModel
            lifecycleOwner = this@CommunitiesWebviewActivity
        }
    }

    // Refreshes the notification bell when a refresh broadcast is received
    private val notificationRefreshReceiver = NotificationRefreshReceiver()

    /**
     * Observers are added during construction, so they get every event from ON_CREATE on. The
     * start gate is added first, so it is notified first for each forward event.
     */
    init {
        lifecycle.apply {
            addObserver(startGateDelegate)
            addObserver(authConfigLoadedManager)
            addObserver(BackgroundForegroundObserver(GlobalServices.markerScope))
            addObserver(SessionManagerObserver())
            addObserver(recreateAfterBackgroundObserver)
            addObserver(customTabsManager)
        }
    }

    /**
     * The Cordova hooks are replaced: init and loadConfig do nothing, and the three web view
     * factory methods throw, so any call into them fails rather than building a second web view.
     */
    public override fun init() {}

    protected override fun loadConfig() {
        // do nothing
    }

    protected override fun makeWebView(): CordovaWebView {
        throw UnsupportedOperationException()
    }

    protected override fun makeWebViewEngine(): CordovaWebViewEngine {
        throw UnsupportedOperationException()
    }

    override fun createViews() {
        throw UnsupportedOperationException()
    }

    /****************************************************************************
     *                                                                          *
     *                                                                          *
     *                        Activity Lifecycle Methods                        *
     *                                                                          *
     *                                                                          *
     ***************************************************************************/

    ////////// onCreate
    public override fun onCreate(savedInstanceState: Bundle?) {

        /**
         * These calls must occur before [super.onCreate], as they are required
         * for the init/loadConfig methods that occur during this super.onCreate
         */
        preferences = CordovaPreferences()
        // The cold start marker records false and whether the network is connected at this moment.
        // The coroutine below ends it once the user has been refreshed.
        start(GlobalMarker.ColdStart, StartMode.IfNotStarted) {
            this.setColdStart(
                false,
                GlobalServices.networkConnectivity.isConnected()
            )
        }
        // onResume checks whether AppColdStart is running to choose between cold and warm start
        // timing.
        start(GlobalMarker.AppColdStart, StartMode.IfNotStarted)
        start(GlobalMarker.NativeLoad, StartMode.IfNotStarted)
        authConfigLoadedManager.log(this)
        if (!isIntegrationTest) {
            startSplash()
        } // Integration tests need to have splash dismissed immediately

        super.onCreate(savedInstanceState)

        // When the gate takes over, the method returns before the navigation manager, the content
        // view and the coroutines are set up.
        if (startGateDelegate.gateOnCreate()) return

        if (isIntegrationTest) viewModel.experience.value = Experience.SplashDismissed // Integration tests need the splash dismissed
        nativeNavigationManager.onCreate()
        // Reading binding here inflates the layout and binds it to this activity and its view
        // model.
        setContentView(binding.root)

        // The user refresh finishes before activityReset is cleared, before the playground
        // snapshot and before ColdStart ends. Until the flag is cleared, saved state leaves out
        // the URL.
        launch {
            GlobalServices.userManager.refresh()
            activityReset = false

            // The snapshot is recorded only in Playground builds with a stored valid community.
            // The org id is null when the user is not logged in.
            if (GlobalServices.playgroundManager.mode is BuildTypeX.Playground) {
                val community = GlobalServices.playgroundManager.getCommunity()
                if (community is ValidCommunity) {
                    val user = GlobalServices.userManager.user
                    mark(GlobalMarker.IsCommunitySelected) {
                        setPlaygroundUsageSnapshot(
                            community.communityUrl,
                            community.loginUrl,
                            IsCommunitySelectedUrlSource.LoadedFromStore,
                            (user as? User.LoggedIn)?.userAccount?.orgId,
                            user is User.LoggedIn
                        )
                    }
                }
            }
            end(GlobalMarker.ColdStart)
        }

        // Launched on its own, so marking the notification as read does not wait for the user
        // refresh above.
        launch { intent.markNotificationAsRead(this@CommunitiesWebviewActivity) }
    }

    ////////// onNewIntent
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the activity intent, so later reads, such as onRestoreInstanceState and
        // getUnauthenticatedStartPage, see the new one.
        setIntent(intent)
        nativeNavigationManager.onNewIntent(intent)
        launch { intent.markNotificationAsRead(this@CommunitiesWebviewActivity) }
    }

    ////////// onRestoreInstanceState
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The intent is rewritten only when a saved URL exists and the current intent parses as a
        // deep link. It then becomes ACTION_VIEW for that URL. This happens before the navigation
        // manager restores, so the manager sees the rewritten intent.
        val url = savedInstanceState.getString(KEY_LAST_URL)
        if (url != null && GlobalServices.deepLinkManager.parse(intent) != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
        }
        nativeNavigationManager.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    ////////// onSaveInstanceState
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The coroutine starts undispatched, so once the web view is ready KEY_LAST_URL is put
        // into outState before this method returns, while the state is still being saved.
        launch(start = CoroutineStart.UNDISPATCHED) {
            nativeNavigationManager.getWebView().also {
                // A destroyed web view is skipped. While activityReset is set by recreate, the URL
                // is left out, so the recreated activity does not reopen that page.
                if (!it.isDestroyed() && !activityReset) {
                    outState.putString(KEY_LAST_URL, it.getUrl())
                }
            }
        }
        nativeNavigationManager.onSaveInstanceState(outState)
    }

    ////////// onDestroy
    override fun onDestroy() {
        // The scope is cancelled first, so no launched coroutine reaches the navigation manager
        // after it has been destroyed.
        cancel()
        nativeNavigationManager.onDestroy()
        super.onDestroy()
    }

    ////////// onResume
    override fun onResume() {
        // A warm start is timed only when no cold start is running. Example: on the first launch
        // AppColdStart was started in onCreate, so no AppWarmStart is started here.
        if(!isStarted(GlobalMarker.AppColdStart)) start(GlobalMarker.AppWarmStart)
        super.onResume()
        // When the gate takes over, or a finish is pending, navigation is not resumed for this
        // resume.
        if (startGateDelegate.gateOnResume()) return
        if(shouldFinishOnResume) {
            finish()
            return
        }

        launch {
            // Only the first value emitted is read. If it is false, navigation does not resume and
            // the biometric lock is not checked for this resume.
            if (authConfigLoadedManager.onSuccess().first()) {
                nativeNavigationManager.onResume()
                GlobalServices.biometrics.checkBiometricLock(this@CommunitiesWebviewActivity)
            }
        }
        if(!isStarted(GlobalMarker.AppColdStart)) {
            // Ends the warm start marker begun at the top of this method and records the login
            // state on it.
            launch { end(GlobalMarker.AppWarmStart) { setIsLoggedIn(GlobalServices.userManager) } }
        }
    }

    public override fun onResume(client: RestClient?) {
        super.onResume(client)
        // Refreshes the cached user whenever the SDK resumes with a REST client.
        launch { GlobalServices.userManager.refresh() }
    }

    ////////// onStart
    override fun onStart() {
        super.onStart()
        // This registration is paired with the unregister in onStop, so the bell refreshes only
        // while the activity is started. Where the system allows it (Android 13 on), it is not
        // exported, so only this app's own broadcast reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(notificationRefreshReceiver, IntentFilter("com.salesforce.REFRESH_NOTIFICATION_BELL"), RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(notificationRefreshReceiver, IntentFilter("com.salesforce.REFRESH_NOTIFICATION_BELL"))
        }
        // Geofence push registration is tried only when a user is logged in at start.
        if (GlobalServices.userManager.user is User.LoggedIn) {
            launch {
                GlobalServices.marketingCloudManager.registerForGeofencePushIfNeeded(
                    this@CommunitiesWebviewActivity
                )
            }
        }

        nativeNavigationManager.onStart()
    }

    ////////// onStop
    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // would throw.
        this.unregisterReceiver(notificationRefreshReceiver)
    }

    override fun onBackPressed() {
        // Once navigation is ready, back moves through the web view history first. Example: with
        // one page behind the current one, goBack runs. With no history, or before the manager is
        // ready, the start gate handles the press.
        if (nativeNavigationManager.isReady()) {
            launch {
                nativeNavigationManager.getWebView().also {
                    if (it.canGoBack()) it.goBack() else startGateDelegate.onBackPressed()
                }
            }
        } else {
            startGateDelegate.onBackPressed()
        }
    }

    /**
     * In integration tests this is the URL passed in the intent extras; otherwise it is the
     * unauthenticated start URL of the playground manager.
     */
    override fun getUnauthenticatedStartPage(): String? = runBlocking {
        // runBlocking blocks the calling thread until the playground manager returns the URL.
        when {
            isIntegrationTest -> intent.getStringExtra(EXTRA_INTEGRATION_TEST_URL)
            else -> GlobalServices.playgroundManager.getUnauthenticatedStartUrl().toString()
        }
    }

    @Deprecated(
        "To prevent multiple community loads, this method has been deprecated.",
        ReplaceWith("currentNavDelegate.loadUrl(URL(url))", "java.net.URL")
    )
    public override fun loadUrl(url: String) {
        // Only the placeholder URL from onStartSessionRefresh has any effect, by completing the
        // session refresh. Every other URL is dropped, so callers have to use currentNavDelegate.
        if (url.containsSessionRefreshPlaceholder) launch { sessionRefreshManager.onCompleteSessionRefresh() }
    }

    override fun onUserSwitched() {
        // Clears the pending finish. Then the user refresh completes before the navigation manager
        // and the marketing contact key are updated, so both see the new user.
        shouldFinishOnResume = false
        launch {
            GlobalServices.userManager.refresh()
            nativeNavigationManager.onUserSwitched()
            GlobalServices.marketingCloudManager.updateContactKey()
        }
    }

    public override fun onLogoutComplete() {
        super.onLogoutComplete()
        launch { GlobalServices.userManager.refresh() }
    }

    @Deprecated(
        "This method should only be called by Cordova.",
        ReplaceWith("sessionRefreshManager.refreshIfNeeded()")
    )
    override fun refresh(url: String?) {
        launch {
            // The url argument is ignored. The marker records the login state, and then a refresh
            // is requested with true.
            mark(GlobalMarker.SessionRefreshMayStart) { setIsLoggedIn(GlobalServices.userManager) }
            sessionRefreshManager.refreshIfNeeded(true)
        }
    }

    internal val isIntegrationTest: Boolean
        get() = false

    internal val authConfig: AuthConfig? get() = authConfigLoadedManager.authConfig

    private fun onStartSessionRefresh() {
        // Cordova's refresh is called with the placeholder only for a logged-in user, so otherwise
        // no refresh starts and loadUrl never sees the placeholder.
        if (GlobalServices.userManager.authState == AuthState.IsLoggedIn) {
            super.refresh(SESSION_REFRESH_PLACEHOLDER)
        }
    }

    internal suspend fun reloadCommunity() {
        // Reloads through the navigation manager, which holds the web view, and not through
        // Cordova.
        nativeNavigationManager.reloadUrl()
    }

    /**
     * Show a location through the [CustomTabsManager], launched in the activity's scope.
     */
    fun show(externalBrowser: UrlLocation.Managed.ExternalBrowser) {
        // Launched in the activity scope, so callers do not have to be suspending, and the work is
        // cancelled with the activity.
        launch { customTabsManager.show(externalBrowser) }
    }

    fun show(external: UrlLocation.Managed.External) {
        launch { customTabsManager.show(external) }
    }

    fun show(inAppBrowser: UrlLocation.Managed.InAppBrowser) {
        launch { customTabsManager.show(inAppBrowser) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Image chooser results go to the chrome client. Any other result is offered to the
        // navigation manager first and reaches super only when the manager returns false.
        when {
            requestCode == FileChooserManager.REQUEST_CODE_IMAGE_FILE -> {
                launch {
                    nativeNavigationManager.getWebChromeClient().onImageFileSelected(resultCode, data)
                }
            }
            !nativeNavigationManager.onActivityResult(requestCode, resultCode, data) -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // One request code goes to biometrics, one to the chrome client and one to geofence push.
        // All others go to the navigation manager.
        when (requestCode) {
            MarketingCloudManager.REQUEST_LOCATION_PERMISSIONS -> GlobalServices.marketingCloudManager.handlePermissionsResult(requestCode, grantResults)
            Biometrics.REQUEST_CODE -> {
                GlobalServices.biometrics.handlePermissionsResult(requestCode, grantResults, this)
            }
            FileChooserManager.REQUEST_CODE_PERMISSIONS -> {
                launch {
                    nativeNavigationManager.getWebChromeClient().handlePermissionsResult(requestCode, grantResults)
                }
            }
            else -> launch { nativeNavigationManager.onRequestPermissionResult(requestCode, permissions, grantResults) }
        }
    }

    override fun recreate() {
        // The flag is set before super.recreate, so the onSaveInstanceState that runs during
        // recreation leaves out the URL. onCreate clears it after the user refresh.
        activityReset = true
        super.recreate()
    }

    /**
     * Receivers
     */
    inner class NotificationRefreshReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // An inner class, so the broadcast can launch in the activity scope and reach its
            // navigation manager.
            launch { nativeNavigationManager.refreshNotifications() }
        }
    }

    companion object {

        internal const val EXTRA_IS_INTEGRATION_TEST = "isIntegrationTest"
        internal const val EXTRA_INTEGRATION_TEST_URL = "extraIntegrationTestUrl"
        /**
         * Built from the companion object's qualified name, which gives a key ending in
         * CommunitiesWebviewActivity.Companion.KEY_LAST_URL and keeps it apart from other bundle
         * entries.
         */
        private val KEY_LAST_URL = "${this::class.qualifiedName}.KEY_LAST_URL"
    }
}
