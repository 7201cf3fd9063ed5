/*
 * Builds and holds the app-wide service instances as one object, most of them created on first
 * read through Kotlin lazy delegates. Each initializer reads the other properties it needs, so
 * services come into being in the order they are first touched, and each lazy one is built at most
 * once under lazy's default synchronized mode. The application field must be assigned before
 * reading any property whose initializer uses it, or lateinit throws. The coroutine helpers at the
 * end launch work in GlobalScope, which is not tied to any screen's lifecycle.
 */
package com.obnerex.community.app

import android.app.Application
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.deeplink.DeepLinkManagerImpl
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.CommunityLocalLogConsumer
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.push.NotificationStatusUpdater
import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.CommunityUserManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.startgate.GateLifecycleImpl
import com.obnerex.community.uri.ManagedUrlManagerImpl
import com.obnerex.community.uri.MatchLocationManagerImpl
import com.obnerex.community.uri.MutableManagedUrlSourceImpl
import com.obnerex.community.webview.RequestInterceptor
import com.salesforce.androidsdk.config.BootConfig
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import io.objectbox.BoxStore
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * This is our "dependency injection" system.
 *
 * It provides global instances of certain Services, and can serve as a central location
 * to generate them as their dependencies may be complex.
 */
object GlobalServices {

    /** The Application, stored globally here. */
    lateinit var application: Application

    /**
     * facade is delegated to testableFacade, which testable builds from initFacade, so every read
     * of facade goes through that holder.
     */
    val testableFacade: Testable<AndroidFacade3> = testable(::initFacade)
    val facade: AndroidFacade3 by testableFacade

    /**
     * First use also creates facade and playgroundManager, since both are read while building the
     * consumer.
     */
    private val localLogConsumer: CommunityLocalLogConsumer by lazy {
        CommunityLocalLogConsumer(application, facade, playgroundManager)
    }

    private val appCenterLogUploader: AppCenterLogUploader by lazy {
        AppCenterLogUploader()
    }

    /**
     * Reads from application, so it cannot be read before application is assigned.
     */
    val bootConfig: BootConfig by lazy { BootConfig.getBootConfig(application) }

    //region Internal services for the purposes of this object.

    internal val lazyUserManager: Lazy<CommunityUserManager> = lazy(::initUserManager)

    /**
     * Keeping the Lazy holder itself, not just a delegated property, lets code in this module call
     * isInitialized() without forcing the service to be built.
     */
    internal val lazyLogger = lazy(::initLogger)

    internal val lazyLoginServerManager: Lazy<CommunityLoginServerManager> =
        lazy(::initLoginServerManager)

    internal val lazyPlaygroundManager = lazy(::initPlaygroundManager)

    internal val lazyDrawerManager: Lazy<DrawerManager> = lazy(::initDrawerManager)

    internal val lazyDevActionManager: Lazy<DevActionManager> = lazy(::initDevActionManager)

    //endregion
    //region Public services.  You can create as needed.

    private val androidTime: AndroidTime by lazy { AndroidTime() }

    /**
     * GlobalScope is already a singleton object, so this lazy only wraps that same instance.
     */
    val globalScope: GlobalScope by lazy { GlobalScope }

    val drawerManager: DrawerManager by lazyDrawerManager

    val logger: Logger by lazyLogger

    val loginServerManager: CommunityLoginServerManager by lazyLoginServerManager

    val sdkManager: CommunitySDKManager by lazy { initSDKManager() }

    val playgroundManager: PlaygroundManager by lazyPlaygroundManager

    /**
     * First read also creates sdkManager, userManager and markerScope if they do not exist yet,
     * and reads facade.features.marketingCloud once at construction.
     */
    val marketingCloudManager: MarketingCloudManager by lazy {
        MarketingCloudManager(
            application,
            sdkManager,
            userManager,
            facade.features.marketingCloud,
            markerScope
        )
    }

    /**
     * appCenterLogUploader and localLogConsumer are private and used only here, so this
     * initializer is the only place either one is created.
     */
    val feedbackManager: FeedbackManager by lazy {
        FeedbackManager(
            application,
            facade,
            userManager,
            logger,
            appCenterLogUploader,
            localLogConsumer,
            markerScope
        )
    }

    val userManager: CommunityUserManager by lazyUserManager

    val markerScope: GlobalMarkerScope by lazy {
        GlobalMarkerScope()
    }

    val biometrics: Biometrics by lazy {
        // Building this forces sdkManager, userManager and logger to exist first.
        Biometrics(application, sdkManager, userManager, logger)
    }

    // region NetworkConnectivity

    val networkConnectivity: NetworkConnectivity by lazy {
        // The !! asserts that both system services are present; if either is null, a
        // NullPointerException is thrown and, because lazy stores no value on failure, the next
        // read runs this initializer again.
        NetworkConnectivity(
            application.getSystemService(ConnectivityManager::class.java)!!,
            application.getSystemService(TelephonyManager::class.java)!!
        )
    }

    // endregion

    val communityEventStoreManager by lazy {
        CommunityEventStoreManager(logger, userManager)
    }

    /**
     * The store is built once against the application context; sessionManager reads it, so the
     * first session access opens the store.
     */
    val boxStore: BoxStore by lazy {
        MyObjectBox.builder()
            .androidContext(application.applicationContext)
            .build()
    }

    val sessionManager: SessionManager by lazy {
        SessionManager(boxStore, androidTime, markerScope)
    }

    val requestInterceptor: RequestInterceptor by lazy { RequestInterceptor() }

    val accessFaultManager: AccessFaultManager by lazy {
        AccessFaultManager(userManager, logger)
    }

    val gateLifecycle by lazy { GateLifecycleImpl() }

    val upgradeManager: UpgradeManager by lazy {
        UpgradeManager()
    }

    // region DeepLinking

    val currentCommunityUrl: StateFlow<URI> by lazy {
        // Feeds the monitoring with requestInterceptor's request flow and the session cookie flow,
        // so first read creates both of those services. The callback reads deepLinkManager only
        // when a URL is reported, so that manager is created on the first report, not when this
        // property is first read.
        initCurrentCommunityUrlMonitoring(
            request = requestInterceptor.requests,
            sessionCookieFlow = sessionManager.sessionCookie,
            currentUrlReported = { url ->
                deepLinkManager.reportCommunityLocation(url)
            },
        )
    }

    val managedUrlManager: ManagedUrlManagerImpl by lazy {
        ManagedUrlManagerImpl()
    }

    val managedUrlSource: MutableManagedUrlSourceImpl by lazy {
        MutableManagedUrlSourceImpl()
    }

    val matchLocationManager: MatchLocationManagerImpl by lazy {
        MatchLocationManagerImpl()
    }

    val deepLinkManager: DeepLinkManagerImpl by lazy {
        DeepLinkManagerImpl()
    }

    val notificationStatusUpdater by lazy {
        NotificationStatusUpdater(userManager, markerScope)
    }

    // endregion

    //endregion

    /**
     * A convenience getter that is handy for callers who may be using Java.
     */
    val nowInMs: Long get() = androidTime.timeIntervalSince1970()

    /**
     * A convenient way to launch a global coroutine without having to use [GlobalScope]
     * in your calls, which is cumbersome.
     *
     * In other words, instead of writing:
     *
     * ```
     * GlobalScope.launch {
     *    whatever()
     * }
     * ```
     *
     * You can write this:
     *
     * ```
     * globalLaunch {
     *    whatever()
     * }
     * ```
     */
    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = globalScope.launch(block = block)

    //region Flow Wrappers

    /**
     * Sends your Flow to the [GlobalScope].
     */
    fun <T> Flow<T>.globalCollect() {
        // collect() with no arguments consumes and discards every emission, so the flow runs only
        // for side effects such as onEach; the Job is dropped, so this call gives no way to cancel
        // the collection.
        globalLaunch { collect() }
    }

    //endregion
}
