package com.obnerex.community.bridge

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.obnerex.community.AppLauncher.Companion.signInAfterStart
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.startgate.GateEvent
import com.salesforce.androidsdk.accounts.UserAccount
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records each script that a web view runs; no JavaScript runs here. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    /**
     * Copy-on-write, so reading the list stays consistent while another thread records into it.
     */
    val scripts: MutableList<String> = CopyOnWriteArrayList()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Keeps the shadow's own behaviour after recording.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Signs [account] in (null: a guest), opens the start gate and creates the community screen, which
 * builds its web view and injects the page's interfaces.
 */
fun createCommunityScreen(account: UserAccount? = null): CommunitiesWebviewActivity {
    // Signs in before the screen exists, so the screen is created for this user.
    signInAfterStart(account)
    // The community screen is created only after the start gate reports its own creation.
    GlobalServices.gateLifecycle.setState(GateEvent.ON_GATE_CREATE)
    // Only create(): each test drives the rest of the lifecycle itself.
    val screen = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).create().get()
    // Readiness can wait on queued page tasks, so the looper is stepped until it holds.
    runUntil { screen.nativeNavigationManager.isReady() }
    return screen
}

val CommunitiesWebviewActivity.page: ScriptRecordingWebView
    get() = Shadow.extract(runBlocking { nativeNavigationManager.getWebView() })

/** Runs the main looper's tasks one at a time (a page wait may keep it busy) until [done]. */
fun runUntil(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // When the looper is idle, sleep to let background threads post more work.
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
}

fun storedEvents() = GlobalServices.communityEventStoreManager.fetchAllEvents()
