/*
 * Tests the community login screen against a local MockWebServer. LoginScreenSetup starts the
 * server, logs out, makes a community under /site the playground choice and registers the same
 * base as a custom login server; openLogin then has the guest user log in and builds the
 * CommunitiesLoginActivity that this starts. LoginScreenTest follows a successful OAuth callback
 * through the account becoming current, the start gate and the community screen's front-door URL.
 * LoginPageRulesTest covers dial links, a page off the community, the file chooser and the back
 * key.
 */
package com.obnerex.community.activity.login

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obnerex.community.AppLauncher.Companion.awaitStartLogout
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.sdk.User
import com.obnerex.community.startgate.StartActivity
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A playground community on a local server, chosen with its login server. */
abstract class LoginScreenSetup {

    protected val server = MockWebServer()
    /**
     * The server's /site URL, known only once the server has started and picked its port.
     */
    protected lateinit var base: String

    @Before
    fun setUp() {
        server.start()
        // Runs before the community is chosen, so each test begins with a guest user, which the
        // sign-in test asserts first.
        awaitStartLogout()
        base = server.url("/site").toString()
        // setCommunity suspends, so it runs blocking; the first URI is base with /s/ and the
        // second is base itself.
        runBlocking { GlobalServices.playgroundManager.setCommunity(URI("$base/s/"), URI(base), "Test") }
        // The sign-in test then expects the web view's first URL on this base, at
        // /services/oauth2/authorize.
        GlobalServices.loginServerManager.addCustomLoginServer("Custom", base)
    }

    @After
    fun tearDown() = server.shutdown()

    /** A guest's login opens the login screen on the selected server's login page. */
    protected fun openLogin(): Pair<CommunitiesLoginActivity, WebView> {
        // login() does not build the screen; it only starts an activity, whose intent is taken
        // from the application and built here.
        GlobalServices.userManager.login()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CommunitiesLoginActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(CommunitiesLoginActivity::class.java, intent).setup().get()
        // The web view is taken as the content view's first child; the cast fails the test if
        // anything else is there.
        return activity to activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : LoginScreenSetup() {

    @Test
    fun signInMakesAccountCurrentAndLoadsCommunityThroughFrontDoor() {
        assertTrue(GlobalServices.userManager.user is User.Guest)
        val (activity, webView) = openLogin()
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("$base/services/oauth2/authorize?"))
        // The login screen shows no action bar and its theme's colorPrimary is the facade's
        // primary color; Color.BLACK is only the fallback if the attribute is missing.
        assertNull(activity.actionBar)
        val colorPrimary = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
        assertEquals(activity.getColor(R.color.facadePrimary), colorPrimary.getColor(0, Color.BLACK))

        // A success redirect carrying tokens, instance URL and identity URL in the fragment, with
        // both URLs encoded; the user id 0051 is the identity URL's last segment.
        val callback = "com.obnerex.community://oauth/success#access_token=tok&refresh_token=ref" +
            "&instance_url=${Uri.encode(base)}&id=${Uri.encode("$base/id/00D1/0051")}&username=ann"
        // True means the web view client takes over the callback rather than loading it; doing so
        // makes the account current and broadcasts actionResetWebViewIfNeeded.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback))
        assertEquals("0051", GlobalServices.sdkManager.userAccountManager.currentUser?.userId)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "actionResetWebViewIfNeeded" })

        // settle() must yield an intent, checked below to name StartActivity, while the login
        // screen finishes.
        val start = settle()!!
        assertTrue(activity.isFinishing)
        // The user manager switches to LoggedIn later, so this waits for it before the gate is
        // run.
        idleUntil { GlobalServices.userManager.user is User.LoggedIn }
        assertEquals(StartActivity::class.java.name, start.component?.className)
        // Setting up the start gate is what starts the community screen, read by the next
        // settle().
        Robolectric.buildActivity(StartActivity::class.java, start).setup()
        val community = settle()!!
        assertEquals(CommunitiesWebviewActivity::class.java.name, community.component?.className)
        // What the community screen loads first: the community, through the front door with the new token.
        val firstPage = FrontDoorManager(GlobalServices.userManager).frontDoorIfNeeded(GlobalServices.currentCommunityUrl.value)
        // With the new session, the first URL goes through frontdoor.jsp, with the access token
        // tok as sid and the community as retURL.
        assertTrue(firstPage.toString().startsWith("$base/secur/frontdoor.jsp?sid=tok&retURL="))
    }

}

/** In its own class: the SDK manager keeps the first test's application. */
@RunWith(RobolectricTestRunner::class)
class LoginPageRulesTest : LoginScreenSetup() {

    @Test
    fun loginPageLinksErrorsBackAndFileChooser() {
        val (activity, webView) = openLogin()
        val client = shadowOf(webView).webViewClient
        // A tel: link is taken over and started as ACTION_DIAL with the number unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:123", dial.action to dial.dataString)

        // The login's first page is not on the community.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/login"))
        // Returning false lets the web view load the page, yet the screen still reports it with a
        // toast and a stored NativeLoginError event, both awaited since they arrive later.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.ux_problem_community_not_loaded) }
        idleUntil { GlobalServices.communityEventStoreManager.fetchAllEvents().any { it.name == "NativeLoginError" } }

        var picked: Array<Uri>? = null
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, { picked = it }, ImageChooserParams())
        // Denying the camera permission is followed by a chooser started for result, which
        // receives the picked file.
        activity.onRequestPermissionsResult(615432, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // One content URI in the result reaches the chooser callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), picked?.toList())

        // Back is consumed, onKeyDown returning true, and closes the login screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.isFinishing)
    }

    /**
     * Minimal chooser parameters: open one file, images only, no capture, and an empty intent from
     * createIntent.
     */
    private class ImageChooserParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }
}
