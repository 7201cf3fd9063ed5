/*
 * Lists the app-wide markers, each tagged with a marker type that defaults to Performance.
 * Extensions on InstrumentationEventBuilder attach named attributes to an event. Attributes that
 * carry a URL go through two private redact helpers: the String form parses the text and hands it
 * to the URI form, which strips the query and fragment when a query is present. setDeepLink asks a
 * marker scope whether ColdStart is started.
 */
package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.navigation.LoadRequest
import com.obnerex.community.push.NotificationType
import com.obnerex.community.sdk.AuthState
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.webview.OverrideUrlLoadingAction
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.net.URI
import java.util.UUID

@Suppress("unused")
enum class GlobalMarker(override val markerType: MarkerType = MarkerType.Performance): Metadata {
    @Legacy ColdStart,
    @Legacy WebAppLoaded,
    @Legacy NativeLoad,
    IsCommunitySelected,
    @Legacy AppSession,
    InternalServerErrorDisplayed,
    InternalServerErrorAlertDisplayed,
    ProcessCreated,
    AppColdStart,
    AppWarmStart,
    AppDeepLink(MarkerType.Interaction),
    AppPushNotification(MarkerType.Interaction),
    AuthConfigRequest,
    MainForegrounded,
    MainBackgrounded,
    MainCreated,
    MainDestroyed,
    PlaygroundUrlEntered,
    PlaygroundAcceptedEula,
    PlaygroundShowingActivity,
    CommunityLoad,
    CommunityJavaScriptCallbackInvoked,
    CommunitySplashShown,
    CommunitySplashHidden,
    CommunitySplashHiddenViaTimeout,
    CommunitySplashHiddenSurfaceApiDisabled,
    CommunityWebkitUpgradeShown,
    CommunityOverrideUrlLoading,
    ErrorCheckDismissedBySwipe,
    ErrorCheckDismissedByCloseButton,
    NativeDownloadsPromptedLogin,
    NativeDownloadsStartedLogin,
    NativeDownloadsFoundFileMetadata,
    NativeDownloadsEnqueuedFileInAndroidDownloadManager,
    FeedbackOpenedExternalApp,
    FeedbackRegisteredAppCenter,
    FeedBackUploadedAppCenterLogs,
    CustomTabsTabShown,
    CustomTabsTabHidden,
    CustomTabsOpenedInExternalApp,
    NativeLoginLoadingUrl,
    NativeLoginAuthenticated,
    NativeLoginError,
    PushReceived,
    PushPayloadParsed,
    PushThumbnailUrlNormalized,
    PushThumbnailImageLoaded,
    PushNotificationFetched,
    PushOsNotificationShown,
    MarketingCloudInitialized,
    MarketingCloudInitializedWithDegradedFunctionality,
    MarketingCloudInitializationFailed,
    MarketingCloudFirebaseTokenReceived,
    BridgeUnsupportedAction,
    ImageRetrievedFromCache,
    ImageNotInCache,
    ImageAddedToCache,
    ImageCacheRemovingExpired,
    ImageCacheFailedToWriteBitmap,
    ImageCacheFailedToEditEntry,
    ImageCacheFailedToGetSnapshot,
    ImageCacheFailedToEvictAll,
    ImageCacheFailedToDeleteCache,
    ImageCacheFailedToWriteTimestamp,
    ImageCacheFailedToReadTimestamp,
    ImageCacheFailedToGetSize,
    NativeNavigationLoading,
    NativeNavigationJsonParsed,
    NativeNavigationCreatedTab,
    NativeNavigationSelectedTab,
    NativeNavigationBeginPreloadTab,
    NativeNavigationCacheUpdatedInBackground,
    NativeNavigationCacheCleared,
    NativeNavigationExperience,
    NativeNavigationOverflowWentBack,
    NativeNavigationOverflowExitedApp,
    NativeNavigationNotBuildingUi,
    NativeNavigationBuiltUi,
    NativeNavigationReloadUi,
    NativeTabNavigation(MarkerType.Interaction),
    SessionRefreshMayStart,
    SessionRefreshStarted,
    SessionRefreshCompleted,
    SessionRefreshNotNeeded,
    UrlLoaderAlreadyLoading,
    UrlLoaderReset,
    UrlLoaderLoading,
    UrlLoaderComplete,
    BiometricsUsedLegacyFallback,
    NativeDownloadsAcceptedLogin,
    NativeDownloadsDeclinedLogin,
    StartSessionRefresh,
}

fun InstrumentationEventBuilder.setPlaygroundUsageSnapshot(
    communityUrl: URI,
    loginUrl: URI,
    urlSource: IsCommunitySelectedUrlSource,
    orgId: String?,
    isUserLoggedIn: Boolean
) {
    // A null orgId records a fixed placeholder instead of null, and the URL source is stored by
    // its enum name.
    setAttributes(
        "CommunityURL" to communityUrl.toString(),
        "LoginURL" to loginUrl.toString(),
        "OrgID" to (orgId ?: "orgId:not_logged_in"),
        "UrlSource" to urlSource.name,
        "UserLoggedIn" to isUserLoggedIn
    )
}

fun InstrumentationEventBuilder.setColdStart(wasProcessCreated: Boolean, isConnected: Boolean) {
    // offlineLaunch is the inverse of isConnected, so a connected launch records false.
    setAttributes(
        "wasAppCreated" to wasProcessCreated,
        "offlineLaunch" to !isConnected
    )
}

fun InstrumentationEventBuilder.setAppCenterDiagnosticId(id: UUID) {
    // The UUID itself is stored as the value, while other helpers here pass strings or primitives.
    setAttributes(
        "diagnosticId" to id
    )
}

fun InstrumentationEventBuilder.setErrorReason(reason: String) {
    setAttributes("reason" to reason)
}

/**
 * uses the throwable's message, or its class name when there is no message.
 */
fun InstrumentationEventBuilder.setErrorReason(throwable: Throwable) {
    // An IOException with no message records IOException; an anonymous class has no simple name,
    // so toString yields the text null.
    val reason = throwable.message ?: throwable::class.simpleName.toString()
    setAttributes("reason" to reason)
}

fun InstrumentationEventBuilder.setPushNotificationType(notificationType: NotificationType) {
    // The simple name of the instance's class tells notification kinds apart, so renaming a
    // NotificationType subtype changes the recorded value.
    val type = notificationType::class.simpleName.toString()
    setAttributes("type" to type)
}

/**
 * records the index of the selected nav bar tab.
 */
fun InstrumentationEventBuilder.setTab(idx: Int) {
    // The index is recorded as given, with no range check against the tabs.
    setAttributes("index" to idx)
}

fun InstrumentationEventBuilder.setCause(cause: SessionRefreshCause) {
    // Stored by enum name, so renaming a SessionRefreshCause constant changes the recorded data.
    setAttributes("cause" to cause.name)
}

/**
 * used to track if a link (rather http or https) was managed or external
 */
fun InstrumentationEventBuilder.setAction(action: OverrideUrlLoadingAction, url: String?) {
    // Used as an expression with no else, this when must cover every action and location case, so
    // a new subtype stops compiling until it gets a name here.
    val actionName = when (action) {
        OverrideUrlLoadingAction.ShowErrorToast -> "ShowErrorToast"
        is OverrideUrlLoadingAction.ShowLocation -> when (action.location) {
            UrlLocation.FrontDoor -> "RefreshSessionOrLogin"
            UrlLocation.Logout -> "PerformLogout"
            is UrlLocation.Managed.External -> "ExternalUrl"
            is UrlLocation.Managed.ExternalBrowser -> "ExternalBrowser"
            is UrlLocation.Managed.InAppBrowser -> "InAppBrowser"
            is UrlLocation.Managed.WithinApp -> "WithinApp"
        }
    }

    // ::redact resolves to the String overload, which returns null for an unparseable URL, so such
    // URLs are also recorded as (no url).
    val redactedUrl = url?.let(::redact) ?: "(no url)"

    setAttributes("action" to actionName, "url" to redactedUrl)
}

fun InstrumentationEventBuilder.setLoadRequest(loadRequest: LoadRequest) {
    // redact returns null for an unparseable page address, and in that case url is recorded as
    // null.
    when (loadRequest) {
        is LoadRequest.PageRef -> setAttributes(
            "url" to redact(loadRequest.startPage),
            "pageRef" to loadRequest.pageRef
        )
        is LoadRequest.PageUrl -> setAttributes(
            "url" to redact(loadRequest.url)
        )
    }
}

fun InstrumentationEventBuilder.setIsLoggedIn(userManager: UserManager) {
    // Any state other than AuthState.IsLoggedIn counts as logged out.
    val isLoggedIn = userManager.authState == AuthState.IsLoggedIn

    setAttributes(
        "isUserLoggedIn" to isLoggedIn
    )
}

/**
 * tries to redact any query param from a url. this achieves that by converting string to a uri.
 * if you are certain the string is an uri prefer that overloaded method.
 * returns null if the string is not a valid uri.
 */
private fun redact(url: String): Any? = runCatching {
    // An invalid string makes URI throw URISyntaxException, which runCatching turns into null; any
    // failure while rebuilding in the URI overload is handled the same way.
    val uri = URI(url)

    redact(uri)
}.getOrNull()

/**
 * removes query parmaeter from [uri]
 */
private fun redact(uri: URI): Any = when {
    uri.query.isNullOrBlank() -> uri
    else -> {
        val redacted = URI(uri.scheme, uri.authority, uri.path, null, null)
        "$redacted (query hidden)"
    }
}

fun InstrumentationEventBuilder.setDeepLink(
    deepLink: DeepLink,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) {
    // isColdStart asks the given scope whether ColdStart is started; callers can pass a scope
    // other than the global default.
    setAttributes(
        "source" to deepLink.source.toString(),
        "isColdStart" to markerScope.isStarted(GlobalMarker.ColdStart)
    )
}

fun InstrumentationEventBuilder.setIsSuccess(isSuccess: Boolean) {
    setAttributes("isSuccess" to isSuccess)
}
