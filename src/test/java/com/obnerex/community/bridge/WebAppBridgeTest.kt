/*
 * Tests _NativeInternalBridge and _NativeBridge, the interfaces a community screen injects into
 * its web view. Device attributes depend on whether someone is signed in. webAppBootstrapDone ends
 * a URL loader's wait and the cold-start marker. Stored analytics events go to the page on request
 * and leave the store only once an upload is confirmed, and bridge messages either act or are
 * logged as unsupported. Screens come from createCommunityScreen, and results are awaited with
 * runUntil because they land on the main looper.
 */
package com.obnerex.community.bridge

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.isStarted
import com.obnerex.community.marker.mark
import com.obnerex.community.navigation.UrlLoaderState
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.net.URL
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class WebAppBridgeTest {

    /**
     * deviceAttributes returns a JSON string; parsing it lets the tests read single keys.
     */
    private fun InternalBridgeJsInterface.attributes() = JSONObject(deviceAttributes())

    @Test
    fun deviceAttributesOnlyForLoggedInUserAlwaysWithLoadTimeAndConnection() {
        val connectivity = shadowOf(GlobalServices.application.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        val guestBridge = createCommunityScreen().page.getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        val guest = guestBridge.attributes()
        // With no active network, a guest gets exactly these two keys, nativeLoadTime -1 and
        // connectionType No connection.
        assertEquals(setOf("nativeLoadTime", "connectionType"), guest.keys().asSequence().toSet())
        assertEquals(-1L, guest.getLong("nativeLoadTime"))
        assertEquals("No connection", guest.getString("connectionType"))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // A second screen for a signed-in account on a local URL; its attributes add the SDK
        // manager's deviceId and report the wifi network.
        val account = UserAccount("token", null, "http://127.0.0.1:9", null, "http://127.0.0.1:9",
            "00D000000000001", "005000000000001", "user@example.com", "user", null, null)
        val bridge = createCommunityScreen(account).page.getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        val user = bridge.attributes()
        assertEquals(SalesforceSDKManager.getInstance().deviceId, user.getString("deviceId"))
        assertEquals("Wifi", user.getString("connectionType"))
        assertTrue(user.has("nativeLoadTime"))
    }

    @Test
    fun bootstrapEndsUrlLoaderWaitAndColdStart() {
        val screen = createCommunityScreen()
        val bridge = screen.page.getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        var state: UrlLoaderState? = null
        // The first load is cancelled once the web view has its URL, so only the second load is
        // left waiting for the bridge.
        val cancelled = screen.launch { screen.currentNavDelegate.loadUrl(URL("http://127.0.0.1:9/s/a")) }
        runUntil { screen.page.lastLoadedUrl == "http://127.0.0.1:9/s/a" }
        cancelled.cancel()
        runUntil { cancelled.isCompleted }
        screen.launch { state = screen.currentNavDelegate.loadUrl(URL("http://127.0.0.1:9/s/")) }
        runUntil { screen.page.lastLoadedUrl == "http://127.0.0.1:9/s/" }
        // The second loadUrl is still suspended, waiting for the page, and the cold-start marker
        // is still open.
        assertNull(state)
        assertTrue(screen.isStarted(GlobalMarker.AppColdStart))

        // Called from a plain thread, as the web view calls JavaScript interfaces off the main
        // thread; join makes sure it has returned before the looper runs.
        Thread { bridge.webAppBootstrapDone("""{"menu":[]}""") }.apply { start() }.join()
        runUntil { state != null && storedEvents().any { it.name == "AppColdStart" } }
        // The bootstrap JSON is handed unchanged to the waiting loadUrl, AppColdStart ends and its
        // event is stored.
        assertEquals(UrlLoaderState.Loaded("""{"menu":[]}"""), state)
        assertFalse(screen.isStarted(GlobalMarker.AppColdStart))
    }

    @Test
    fun storedEventsGoToPageAndLeaveStoreOnlyOnceUploaded() {
        val screen = createCommunityScreen()
        val bridge = screen.page.getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        // Marking UrlLoaderReset must yield an End.Marker, else the cast fails; its event's
        // eventId is followed through the sends below.
        val event = runBlocking { (GlobalServices.markerScope.mark(GlobalMarker.UrlLoaderReset) as End.Marker).event }
        fun sentPayload(): JSONObject {
            // Clearing first leaves the payload as the single script after the request; the
            // window.receiveAILTNPayload( prefix and the closing bracket are stripped to get the
            // JSON.
            val scripts = screen.page.scripts.apply { clear() }
            bridge.webAppReadyToReceiveAILTN()
            runUntil { scripts.isNotEmpty() }
            return JSONObject(scripts.single().substringAfter("window.receiveAILTNPayload(").removeSuffix(")"))
        }
        fun JSONObject.eventIds() = getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("eventId") } }

        assertTrue(event.eventId in sentPayload().eventIds())
        // After a failed upload the event stays stored and is sent again on the next request.
        bridge.ailtnUploadFailed("offline")
        val retry = sentPayload()
        assertTrue(event.eventId in retry.eventIds())
        assertTrue(storedEvents().any { it.eventId == event.eventId })

        // Confirming with the payload's txnId removes its events from the store, which happens
        // later and is awaited.
        bridge.ailtnUploadComplete(retry.getString("txnId"))
        runUntil { storedEvents().none { it.eventId == event.eventId } }
    }

    @Test
    fun bridgeActionsAndUnknownAction() {
        val bridge = createCommunityScreen().page.getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        // A download request for a ContentVersion id ends in an alert dialog being shown.
        bridge.postMessage("""{"action":"downloadFile","id":"069000000000001AAA","fieldType":"ContentVersion"}""")
        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        // An action the bridge does not know is stored as a BridgeUnsupportedAction event with the
        // action name in its attributes.
        bridge.postMessage("""{"action":"shareFile"}""")
        runUntil {
            storedEvents().any { it.name == "BridgeUnsupportedAction" && it.attributes?.optString("action") == "shareFile" }
        }
    }
}
