/*
 * Exercises the feedback flow and the log upload behind it against a local mock server; before any
 * test runs, the class points the crash settings at that server. One test starts the app, asks for
 * feedback through the page bridge, walks the feedback screen, and checks both the uploaded log
 * batch and the text handed to a share chooser. Another checks that an unset or failing upload
 * yields no id and that back on the first scene closes the screen. The last checks how the unified
 * log is cut down to a byte limit.
 */
package com.obnerex.community.feedback

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obnerex.community.AppLauncher
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.initFacade
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.sfdcid.SfdcId
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Crashes
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    companion object {
        val server = MockWebServer()

        /** The config's crash settings point the upload at the local server. */
        @BeforeClass
        @JvmStatic
        fun uploadToLocalServer() {
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val url = server.url("/upload").toString()
            GlobalServices.testableFacade.replace {
                // The shipped config is kept except for crashes, which gets the secret and the
                // local upload URL that the first test checks.
                initFacade().let { it.copy(features = it.features.copy(crashes = Crashes("secret", url))) }
            }
        }
    }

    /**
     * Depth-first search for the first TextView whose text or hint equals the given string, such
     * as the EditText found below by its hint.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && text in listOf(view.text.toString(), view.hint?.toString()) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun tap(activity: Activity, text: String) = find(activity.window.decorView, text)!!.performClick()

    private fun shows(activity: Activity, text: String) = text in AppLauncher.texts(activity.window.decorView)

    /**
     * Waits until the event store holds an event with this name.
     */
    private fun awaitEvent(name: String) {
        idleUntil { GlobalServices.communityEventStoreManager.fetchAllEvents().any { it.name == name } }
    }

    @Test
    fun feedbackFromThePageUploadsLogsAndHandsTheTextToAnApp() {
        val screen = AppLauncher.startApp()
        awaitEvent("FeedbackRegisteredAppCenter")
        // Writes a line into the SmartStore log, which the upload must leave out.
        SalesforceLogger.getLogger("SmartStore", screen)!!.fileLogger.addLogLine("store line")
        val downloads = object : NativeDownloadManager { override suspend fun enqueue(id: SfdcId, fieldType: String) {} }
        // The bridge gets a download manager that does nothing, since only the feedback action is
        // posted.
        BridgeJsInterface(GlobalServices.logger, downloads, screen as CoroutineScope, GlobalServices.markerScope)
            .postMessage("""{"action":"feedback"}""")
        val opened = AppLauncher.settle()!!
        assertEquals(FeedbackActivity::class.java.name, opened.component!!.className)
        // The activity is built from the very intent the bridge started.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, opened).setup().get()
        assertTrue(shows(feedback, "How can we help?"))
        tap(feedback, "What is sent with feedback")
        // The info scene replaces the first scene; back then returns to the first scene without
        // finishing the activity.
        assertFalse(shows(feedback, "How can we help?"))
        feedback.onBackPressed()
        assertTrue(shows(feedback, "How can we help?") && !feedback.isFinishing)
        tap(feedback, "I have a suggestion")
        (find(feedback.window.decorView, "Tell us what happened") as EditText).setText("Nice")
        // A single empty 200 reply, for the upload that Send triggers.
        server.enqueue(MockResponse())
        tap(feedback, "Send")
        val chooser = AppLauncher.settle()!!

        // takeRequest waits up to 5 seconds for the upload to arrive.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("secret", request.getHeader("App-Secret"))
        val logs = JSONObject(request.body.readUtf8()).getJSONArray("logs")
        val id = logs.getJSONObject(0).getString("id")
        // The first log entry carries the same value in id and sid, and the attachment entry
        // points back to it through errorId; that same id closes the shared text.
        assertEquals(id, logs.getJSONObject(0).getString("sid"))
        assertEquals(id, logs.getJSONObject(1).getString("errorId"))
        // The attachment data is Base64 decoded with flag 0, the default. It starts with a
        // metadata section and includes the SalesforceHybrid log but not the SmartStore line.
        val text = String(Base64.decode(logs.getJSONObject(1).getString("data"), 0))
        assertTrue(text.startsWith("--- START LOG: Metadata\n"))
        assertTrue(text.contains("--- START LOG: SalesforceHybrid\n") && !text.contains("store line"))
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Community Playground: I have a suggestion", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Nice\n\nDiagnostic id: $id", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The feedback screen finishes after handing off the text.
        idleUntil { feedback.isFinishing }
    }

    @Test
    fun failedOrUnsetUploadGivesNoIdAndBackOnTheFirstSceneCloses() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val shipped = initFacade()
        val consumer = CommunityLocalLogConsumer(app, shipped, GlobalServices.playgroundManager)
        // This manager uses initFacade directly rather than the replaced config, and its
        // uploadLogs returns null.
        val unset = FeedbackManager(app, shipped, GlobalServices.userManager, GlobalServices.logger, AppCenterLogUploader(), consumer, GlobalServices.markerScope)
        unset.registerForCrashes()
        assertNull(unset.uploadLogs())

        awaitEvent("FeedbackRegisteredAppCenter")
        // The global manager does reach the server, but a 500 reply also gives a null id.
        server.enqueue(MockResponse().setResponseCode(500))
        assertNull(GlobalServices.feedbackManager.uploadLogs())
        assertEquals("/upload", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // The default uncaught-exception handler must log the thread's name under the CommunityApp
        // tag.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), RuntimeException())
        assertTrue(ShadowLog.getLogsForTag("CommunityApp").any { it.msg.startsWith("FeedbackManager: Uncaught exception in thread worker") })

        // Built with no intent, the activity shows its first scene, where back finishes it.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.onBackPressed()
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun logsAreCutFromTheEndInProportionToTheirSize() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val consumer = CommunityLocalLogConsumer(app, GlobalServices.facade, GlobalServices.playgroundManager)
        // The first call consumes the logs written earlier, so only the two lines below are
        // measured.
        consumer.consumeUnified(null)
        SalesforceLogger.getLogger("A", app)!!.fileLogger.addLogLine("a".repeat(60_000) + "A-END")
        SalesforceLogger.getLogger("B", app)!!.fileLogger.addLogLine("b".repeat(20_000) + "B-END")
        // The logs hold 60,000 a and 20,000 b characters, and the limit is 40,000 bytes. Each log
        // keeps its end marker, so the cut falls on the earlier text, and the share of a to b
        // stays near 3 to 1.
        val text = consumer.consumeUnified(40_000)
        assertTrue(text.toByteArray().size <= 40_000)
        assertTrue(text.contains("A-END\n") && text.contains("B-END\n"))
        assertEquals(3.0, text.count { it == 'a' }.toDouble() / text.count { it == 'b' }, 0.05)
        // Consuming empties the logs, so a later call has nothing after a START LOG: A header.
        assertEquals("", consumer.consumeUnified(null).substringAfter("START LOG: A", ""))
    }
}
