/*
 * Base class for the community screen tests. Before each test it points the playground community
 * and a custom login server at one local mock server. open then builds the web view activity,
 * either through the start gate or straight from a given intent and saved state. While the screen
 * runs, a daemon thread stands in for the web app by answering the internal bridge's bootstrap,
 * and the server's dispatcher records every request and answers according to its path. Tests call
 * open first and only then use screen and webView.
 */
package com.obnerex.community.communityscreen

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.obnerex.community.AppLauncher.Companion.signInAfterStart
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.WebAppLoadingResult.Waiting
import com.obnerex.community.startgate.StartActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.webview.CommunityWebView
import com.salesforce.androidsdk.accounts.UserAccount
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** A playground community on a local server; a thread plays the web app. */
abstract class CommunityScreenRig {

    val app = RuntimeEnvironment.getApplication()
    lateinit var screen: CommunitiesWebviewActivity
    lateinit var webView: CommunityWebView
    /**
     * Holds the screen's experience value from the first bootstrap the fake web app answers; it is
     * written once by the thread in open and stays null until then.
     */
    var splashAtBootstrap: Any? = null

    @Before
    fun chooseCommunity() {
        ShadowLog.stream = System.out
        // Binds to the custom tabs service action are declared unbindable, so the shadow
        // application refuses them during tests.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // runBlocking waits for the suspend setter, so the community is stored before the test
        // body runs; the community URL, the base URL and the login server all resolve to the same
        // mock server.
        runBlocking { GlobalServices.playgroundManager.setCommunity(url("/s/"), url("/"), "Test") }
        GlobalServices.loginServerManager.addCustomLoginServer("Custom", url("").toString())
    }

    /**
     * Resolves a path on the mock server; for example, url("/s/") gives the server's base address
     * followed by /s/. MockWebServer starts itself on the first url call.
     */
    fun url(path: String) = URI(server.url(path).toString())

    fun open(intent: Intent = Intent(), saved: Bundle? = null): ActivityController<CommunitiesWebviewActivity> {
        // Without saved state the intent first goes through StartActivity, and the intent that
        // activity starts (read through settle) becomes the screen's intent. With saved state the
        // given intent is used unchanged, as when an activity is restored.
        val next = if (saved != null) intent else
            Robolectric.buildActivity(StartActivity::class.java, intent.setClass(app, StartActivity::class.java)).setup().let { settle()!! }
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, next)
        // controller.get() creates the activity without running its lifecycle, so the thread below
        // can already reach screen before setup runs.
        screen = controller.get()
        // The thread never ends; because it is a daemon, it does not keep the JVM alive after the
        // tests.
        thread(isDaemon = true) {
            val webView = runBlocking { screen.nativeNavigationManager.getWebView() }
            val bridge = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
            while (true) {
                // Every 20 ms it checks the bridge. Whenever a URL has loaded and the bootstrap
                // result reads Waiting, it answers, so it answers again each time the result is
                // back at Waiting.
                if (shadowOf(webView).lastLoadedUrl != null && bridge.webAppBootStrapResult == Waiting) {
                    splashAtBootstrap = splashAtBootstrap ?: screen.viewModel.experience.value
                    // Readiness to receive events is reported only while the JS-loaded result is
                    // still Waiting; bootstrap is then reported done in both cases.
                    if (bridge.webAppJSLoadedResult == Waiting) bridge.webAppReadyToReceiveAILTN()
                    bridge.webAppBootstrapDone(null)
                }
                Thread.sleep(20)
            }
        }
        // setup takes the activity through create, start and resume; when restoring, the saved
        // bundle is passed along.
        if (saved == null) controller.setup() else controller.setup(saved)
        settle()
        // webView is assigned only after setup and settle, so tests must not touch it before open
        // returns.
        webView = runBlocking { screen.nativeNavigationManager.getWebView() }
        return controller
    }

    /** After the first start's upgrade has logged out. */
    fun signIn(token: String, userId: String = "005000000000001") {
        val base = url("").toString()
        // The account's instance, login and community URLs all point at the mock server, so every
        // request made for this user reaches the dispatcher below.
        signInAfterStart(UserAccount(token, "refresh", base, null, base, "00D000000000001", userId, "u", "u", null, base))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches a substring of any captured log message, whatever its tag.
     */
    fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    /**
     * Builds the JSON that a page posts through the bridge to ask for a file download.
     */
    fun download(id: String, type: String) = """{"action":"downloadFile","id":"$id","fieldType":"$type"}"""

    companion object {
        /**
         * Holds each request as its method, path and body. The list is synchronized because the
         * server's threads add to it while tests read it.
         */
        val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /**
         * A single server held in the companion object, shared by every rig instance in the
         * process.
         */
        private val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    requests += "${request.method} $path ${request.body.readUtf8()}"
                    // Branches are tried in order, so the 404 for the second document id takes
                    // precedence over the ContentDocument reply. The well-known reply supplies the
                    // login and logout URLs the tests intercept, and the token endpoint always
                    // returns NEW.
                    return when {
                        "069000000000002" in path -> MockResponse().setResponseCode(404)
                        path.startsWith("/.well-known/") ->
                            MockResponse().setBody("""{"LoginPage":{"LoginPageUrl":"${url("/login")}","LogoutUrl":"${url("/logout")}"}}""")
                        path.startsWith("/services/oauth2/token") -> MockResponse().setBody("""{"access_token":"NEW"}""")
                        "/ContentDocument/" in path ->
                            MockResponse().setBody("""{"Title":"Report","FileExtension":"pdf","LatestPublishedVersionId":"068000000000001"}""")
                        else -> MockResponse().setBody("{}")
                    }
                }
            }
        }
    }
}
