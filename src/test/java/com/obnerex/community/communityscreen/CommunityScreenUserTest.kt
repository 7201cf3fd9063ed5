/*
 * Signed-in runs of the community screen. Each test signs in with TOKEN, opens the screen through
 * the rig, and then checks what the web view loads or evaluates and what the mock server receives.
 * The tests cover front-door loading and reloading after a user switch, a notification deep link
 * that is marked read, the bell refresh broadcast acting only while the screen is started, a
 * forced session refresh, login and logout URLs intercepted by the web view client, and file
 * downloads handed to the system download manager.
 */
package com.obnerex.community.communityscreen

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.AppLauncher.Companion.texts
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.deeplink.pendingIntent
import com.obnerex.community.sdk.User
import com.obnerex.community.startgate.StartActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommunityScreenUserTest : CommunityScreenRig() {

    @Before
    fun signInFirst() = signIn("TOKEN")

    /**
     * For token TOKEN and path /s/ this gives the server's
     * /secur/frontdoor.jsp?sid=TOKEN&retURL=%2Fs%2F, because Uri.encode escapes the slashes.
     */
    private fun frontDoor(token: String, path: String) = "${url("/secur/frontdoor.jsp")}?sid=$token&retURL=" + Uri.encode(path)

    @Test
    fun userGetsCommunityThroughFrontDoor_andSwitchedUserReloads() {
        val controller = open()
        idleUntil { shadowOf(webView).lastLoadedUrl == frontDoor("TOKEN", "/s/") }
        signIn("T2", "005000000000002")
        // After a pause and resume with a different signed-in user, the page must load again with
        // the new user's token.
        controller.pause().resume()
        idleUntil { shadowOf(webView).lastLoadedUrl == frontDoor("T2", "/s/") }
    }

    @Test
    fun notificationOpensItsTargetAndIsMarkedRead_bellRefreshesWhileStarted() {
        val link = GlobalServices.deepLinkManager.parse(Intent(Intent.ACTION_VIEW, Uri.parse(url("/s/topic/1").toString())))
        // The parsed deep link is marked as coming from a notification with id 0ML000000000001.
        // open receives the intent saved in that pending intent and, since no saved state is
        // given, still passes through the start gate.
        val controller = open(shadowOf((link as DeepLink.Location).copy(source = Source.Notification)
            .pendingIntent(app, "0ML000000000001")).savedIntent)
        // The read mark shows up in the rig's request log as a PATCH on that notification whose
        // body contains "read":true.
        idleUntil { requests.any { it.startsWith("PATCH /services/data/v55.0/connect/notifications/0ML000000000001 ") && "\"read\":true" in it } }
        assertEquals(frontDoor("TOKEN", "/s/topic/1"), shadowOf(webView).lastLoadedUrl)
        // A new intent carrying only a pageReference extra must be handled on resume, which shows
        // as a logged pageRef.
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW).putExtra("pageReference", "{\"type\":\"standard__recordPage\"}")).resume()
        idleUntil { logged("pageRef={\"type\":\"standard__recordPage\"}") }

        val bell = Intent("com.salesforce.REFRESH_NOTIFICATION_BELL")
        // The bell receiver must be registered as not exported; the flags are masked with
        // RECEIVER_NOT_EXPORTED to check this.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(bell.action) && it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        app.sendBroadcast(bell)
        idle()
        assertTrue("refreshNotifications()" in shadowOf(webView).lastEvaluatedJavascript)
        controller.pause().stop()
        // Evaluating an empty script resets lastEvaluatedJavascript, so an empty value after the
        // second broadcast proves the stopped screen no longer runs refreshNotifications.
        webView.evaluateJavascript("", null)
        app.sendBroadcast(bell)
        idle()
        assertEquals("", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun forcedRefreshCompletes_otherRefreshesAreNotNeeded() {
        open()
        // The deprecated refresh still forces a session refresh, and the mock token endpoint
        // answers NEW.
        @Suppress("DEPRECATION") screen.refresh(null)
        idleUntil { logged("SessionRefreshCompleted") }
        assertEquals("NEW", (GlobalServices.userManager.user as User.LoggedIn).restClient.authToken)
        // Straight after a forced refresh, refreshIfNeeded returns false and logs that no refresh
        // was needed.
        assertFalse(runBlocking { screen.sessionRefreshManager.refreshIfNeeded() })
        assertTrue(logged("SessionRefreshNotNeeded"))
    }

    @Test
    fun loginPageRefreshesSessionAndRestartsAtGate_logoutUrlLogsOut() {
        open()
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, url("/login").toString()))
        // For a signed-in user, intercepting the login page refreshes the session, finishes this
        // screen and starts StartActivity rather than the login activity a guest is sent to.
        assertEquals(StartActivity::class.java.name, settle()?.component?.className)
        assertTrue(screen.isFinishing)
        assertEquals("NEW", (GlobalServices.userManager.user as User.LoggedIn).restClient.authToken)
        // A logout URL that carries a query is still intercepted and leaves the user as a guest.
        assertTrue(client.shouldOverrideUrlLoading(webView, url("/logout?x=1").toString()))
        idleUntil { GlobalServices.userManager.user is User.Guest }
    }

    @Test
    fun downloadsAreLookedUpAndEnqueued_errorsRecorded() {
        open()
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        bridge.postMessage(download("069000000000001", "ContentDocument"))
        // The confirmation text is polled for up to about 5 seconds, in 100 rounds of a 50 ms
        // sleep and a looper idle, because it appears only after the metadata lookup on the
        // server.
        assertTrue((1..100).any { Thread.sleep(50); idle(); "Download started" in texts(screen.window.decorView) })
        val request = shadowOf(shadowOf(screen.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The download URL is built from the LatestPublishedVersionId in the mock reply, and the
        // title and MIME type come from its Title and FileExtension.
        assertEquals(url("/services/data/v55.0/sobjects/ContentVersion/068000000000001/VersionData").toString(), request.uri.toString())
        assertEquals("Report.pdf" to "application/pdf", request.title to request.mimeType)
        assertTrue(android.util.Pair("Authorization", "Bearer TOKEN") in request.requestHeaders)

        // The server answers the second id with 404, and the Account field type does not reach the
        // ContentDocument reply; from these two posts the test expects one metadata failure and
        // two enqueue failures.
        bridge.postMessage(download("069000000000002", "ContentDocument"))
        bridge.postMessage(download("069000000000001", "Account"))
        idleUntil { logged("FAIL NativeDownloadsFoundFileMetadata") &&
            ShadowLog.getLogs().count { "FAIL NativeDownloadsEnqueuedFileInAndroidDownloadManager" in it.msg } == 2 }
    }
}
