package com.obnerex.community.webview

import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.engine.SystemWebViewEngine

/**
 * Cordova's engine for the community web view.
 */
class CommunityWebViewEngine(
    val communityWebView: CommunityWebView,
    preferences: CordovaPreferences
) : SystemWebViewEngine(communityWebView, preferences) {

    /** Set once the Cordova web view has initialised this engine. */
    val cordovaInterface: CordovaInterface? get() = cordova
}

/**
 * Gives the Cordova interface of an initialised engine.
 */
internal fun cordovaInterfaceProvider(engine: CommunityWebViewEngine): CordovaInterface =
    checkNotNull(engine.cordovaInterface) { "The web view engine is not initialised" }
