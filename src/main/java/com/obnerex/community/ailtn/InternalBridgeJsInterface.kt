/*
 * Exposes native calls to the community web app under the JavaScript name _NativeInternalBridge
 * and records two loading milestones that suspending callers wait on. The page calls
 * webAppBootstrapDone and webAppReadyToReceiveAILTN to move webAppBootStrapResult and
 * webAppJSLoadedResult from Waiting to Done. awaitBootstrapped and awaitJSReady spin until those
 * fields change, and reset puts both back to Waiting before a fresh load. Upload callbacks hand
 * their outcome to AiltnSendLogsHandler, and deviceAttributes returns a JSON string combining
 * analytics attributes, nativeLoadTime and a connection label.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.json.JSONObject

class InternalBridgeJsInterface internal constructor(
    val logger: Logger,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val userManager: UserManager,
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
): JsInterface, UrlLoaderCallback, MarkerScope<GlobalMarker> by markerScope
{
    // The WebView exposes this object to page scripts under this name, so the web app must call
    // exactly this identifier.
    override val jsName: String = "_NativeInternalBridge"

    @JavascriptInterface
    @SuppressWarnings("TooGenericExceptionCaught")
    fun deviceAttributes(): String =
        try {
            // Only a logged-in user gets analytics device attributes; a guest gets an empty
            // object, which still receives the load time and connection type below.
            when (userManager.user) {
                is User.LoggedIn -> {
                    // When the analytics manager has no attributes, a warning is logged and an
                    // empty object is used, so the result is always valid JSON.
                    SalesforceAnalyticsManager.getDeviceAppAttributes()?.toJson() ?: run {
                        logger.w("deviceAttributes: No device attributes found")
                        JSONObject()
                    }
                }
                is User.Guest -> JSONObject() // nothing to send for Guest
            }
        } catch (e: Throwable) {
            // Any failure, including from userManager.user, yields an empty object, and the load
            // time and connection fields are still appended after the try.
            logger.e("deviceAttributes: Could not get device attributes", e)
            JSONObject()
        }
        .put("nativeLoadTime", nativeLoadTime)
        .put(
            "connectionType",
            when (networkConnectivity.getConnection()) {
                // Each Connection value maps to a fixed label; for example, a mobile network
                // reported as LTE becomes "4G".
                NetworkConnectivity.Connection.Unknown -> "Unknown"
                NetworkConnectivity.Connection.NoConnection -> "No connection"
                NetworkConnectivity.Connection.WiFi -> "Wifi"
                NetworkConnectivity.Connection.TwoG -> "2G"
                NetworkConnectivity.Connection.ThreeG -> "3G"
                NetworkConnectivity.Connection.FourG -> "4G"
            }
        )
        .toString()

    @JavascriptInterface
    fun webAppBootstrapDone(nativeNavigationJson: String?) {
        // The result is set before the marker coroutine is launched, so awaitBootstrapped can
        // return with the navigation JSON without waiting for the marker to end.
        webAppBootStrapResult = WebAppLoadingResult.Done(nativeNavigationJson)
        logger.i("The community has been loaded")
        // Ending the cold-start marker runs as a coroutine in scope, so this bridge call returns
        // without waiting for it.
        scope.launch {
            end(GlobalMarker.AppColdStart)
        }
    }

    @JavascriptInterface
    fun webAppReadyToReceiveAILTN() {
        logger.i("The community has published a webAppReadyToReceiveAILTN event")
        // JS readiness is recorded first, and then queued AILTN payloads are sent to the page
        // through the handler.
        webAppJSLoadedResult = WebAppLoadingResult.Done(null)
        ailtnSendLogsHandler.sendEventPayload()
    }

    @JavascriptInterface
    fun ailtnUploadComplete(txnId: String?) {
        logger.i("The AILTN event upload has completed")
        ailtnSendLogsHandler.handlePayloadResponse(txnId)
    }

    @JavascriptInterface
    fun ailtnUploadFailed(error: String?) {
        logger.e("Error uploading AILTN events: ${error ?: "Unknown"}")
        // A failed upload reports a null transaction id to the handler, while a completed upload
        // passes the id it was given.
        ailtnSendLogsHandler.handlePayloadResponse(null)
    }

    // This holds -1 until something in the module assigns it, and deviceAttributes sends whatever
    // value it holds at that moment.
    internal var nativeLoadTime: Long = -1L

    var webAppBootStrapResult: WebAppLoadingResult = WebAppLoadingResult.Waiting
        private set

    var webAppJSLoadedResult: WebAppLoadingResult = WebAppLoadingResult.Waiting
        private set

    // Both milestones return to Waiting, so the await methods suspend again until the reloaded
    // page makes its callbacks.
    override suspend fun reset() {
        webAppBootStrapResult = WebAppLoadingResult.Waiting
        webAppJSLoadedResult = WebAppLoadingResult.Waiting
    }

    // Polls, yielding between checks, until the web app reports it has bootstrapped
    override suspend fun awaitBootstrapped(): String? {
        while (true) {
            // Reading the field into a local gives a stable value that can be smart-cast to Done
            // for the return.
            when (val result = webAppBootStrapResult) {
                WebAppLoadingResult.Waiting -> yield()
                is WebAppLoadingResult.Done -> return result.nativeNavigationJson
            }
        }
    }

    // There is no timeout: this returns only after webAppReadyToReceiveAILTN has set Done, and it
    // yields on every pass so other coroutines can run in the meantime.
    override suspend fun awaitJSReady() {
        while (true) {
            when (val result = webAppJSLoadedResult) {
                WebAppLoadingResult.Waiting -> yield()
                is WebAppLoadingResult.Done -> return
            }
        }
    }
}
