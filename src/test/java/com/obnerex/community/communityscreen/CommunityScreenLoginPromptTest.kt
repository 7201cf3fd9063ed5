/*
 * Opens the community screen as a guest and checks two routes to the login activity: a login page
 * link that the web view client intercepts, and a file download posted through the page bridge,
 * which raises a dialog whose positive button leads to login. Each step reads the next started
 * activity with settle, so the steps must run in this order.
 */
package com.obnerex.community.communityscreen

import android.app.AlertDialog
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.bridge.BridgeJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A guest is sent to log in; alone in its class, as the SDK starts the login from the first application. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreenLoginPromptTest : CommunityScreenRig() {

    @Test
    fun loginPageLinkAndDownloadPromptSendGuestToLogin() {
        open()
        // A true result from shouldOverrideUrlLoading means the web view does not load the login
        // page itself; the app handles the link.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url("/login").toString()))
        assertEquals(CommunitiesLoginActivity::class.java.name, settle()?.component?.className)

        (shadowOf(webView).getJavascriptInterface("_NativeBridge") as BridgeJsInterface)
            .postMessage(download("069000000000001", "ContentDocument"))
        // The prompt is waited for rather than read at once, because the download message is
        // handled apart from this call.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(CommunitiesLoginActivity::class.java.name, settle()?.component?.className)
        // Accepting the prompt must also leave this log line, which is awaited with idleUntil
        // instead of checked once.
        idleUntil { logged("NativeDownloadsAcceptedLogin") }
    }
}
