package com.obnerex.community.app

import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.CommunityUserManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.push.PushPresenter
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.R
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.sdk.contains
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.logging.CommunityLogger

/*
 * The init* functions that GlobalServices calls to build its services.
 */

fun initUserManager(): CommunityUserManager = CommunityUserManager(GlobalServices.sdkManager)

fun initLoginServerManager(): CommunityLoginServerManager =
    CommunityLoginServerManager(GlobalServices.application, GlobalServices.facade)

fun initDevActionManager(): DevActionManager = DevActionManager()

fun initSDKManager(): CommunitySDKManager =
    CommunitySDKManager(GlobalServices.application, GlobalServices.loginServerManager).apply {
        pushNotificationReceiver = with(GlobalServices) {
            PushPresenter(application, facade, lazyUserManager, lazyDrawerManager, markerScope)
        }
    }

fun initLogger(): Logger = CommunityLogger(lazy { GlobalServices.sdkManager })

/**
 * The app's config, read from res/raw/facade.json.
 */
fun initFacade(): AndroidFacade3 =
    GlobalServices.application.resources.openRawResource(R.raw.facade).use {
        jacksonObjectMapper().readValue(it)
    }

fun initPlaygroundManager(): PlaygroundManager =
    PlaygroundManager(GlobalServices.application, GlobalServices.facade)

/**
 * The URL of the community the app shows. It follows the community of the selected login server;
 * before one is known it is the chosen playground community, else the config's community server.
 * Pages within it that the community web view opens are reported through [currentUrlReported],
 * and the session cookie is set on it each time either changes.
 */
fun initCurrentCommunityUrlMonitoring(
    request: Flow<WebResourceRequest>,
    sessionCookieFlow: Flow<String>,
    currentUrlReported: suspend (URI) -> Unit,
): StateFlow<URI> = with(GlobalServices) {
    val initial = CurrentCommunityUrlManager.currentCommunityUrl.value
        ?: runBlocking { (playgroundManager.getCommunity() as? ValidCommunity)?.communityUrl }
        ?: facade.features.servers?.communityServer?.url
        ?: error("No community is known")
    val communityUrl = CurrentCommunityUrlManager.currentCommunityUrl
        .filterNotNull()
        .stateIn(globalScope, SharingStarted.Eagerly, initial)

    request.filter { it.isForMainFrame }
        .mapNotNull { runCatching { URI(it.url.toString()) }.getOrNull() }
        .filter { communityUrl.contains(it) }
        .onEach { currentUrlReported(it) }
        .globalCollect()

    combine(communityUrl, sessionCookieFlow) { url, cookie ->
        CookieManager.getInstance().setCookie(url.toString(), cookie)
    }.globalCollect()

    communityUrl
}

fun initDrawerManager(): DrawerManager = DrawerManager(GlobalServices.application)
