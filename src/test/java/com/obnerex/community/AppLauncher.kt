package com.obnerex.community

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in its host, Robolectric: CommunitiesApp from the manifest, then the manifest's
 * launcher activity, following each activity that gets started; prints the texts of the screen it
 * ends on and writes a PNG of it to target/screen.png. Run: `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val activity = startApp()
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        // createBitmap throws on a zero size, so the screen must have been laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }

    companion object {
        /** Starts the launcher activity and each activity started after it; returns the last one. */
        fun startApp(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // With no launcher activity, the intent is null, the loop never runs and the !! below
            // throws.
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            while (intent != null) {
                println("Starting ${intent.component?.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // setup() runs create, start, resume and makes the window visible.
                activity = Robolectric.buildActivity(type, intent).setup().get()
                // Each started activity replaces the last one; a screen that starts nothing ends
                // the loop.
                intent = settle()
            }
            return activity!!
        }

        /** Waits until the first start's upgrade has logged out, so that a user signed in next stays. */
        fun awaitStartLogout() {
            runBlocking { GlobalServices.upgradeManager.onUpgrade().first() }
            // Polls for about ten seconds (501 × 20 ms) for the logout log line, then goes on
            // either way.
            for (i in 0..500) if (ShadowLog.getLogs().any { "will be logged out" in it.msg }) break else Thread.sleep(20)
            // Gives the work after the log line time to run.
            Thread.sleep(300)
        }

        /** Makes [account] current (null: a guest), after the first start's logout, and refreshes the user. */
        fun signInAfterStart(account: UserAccount?) {
            // A guest does not wait for the start logout.
            if (account != null) awaitStartLogout()
            SalesforceSDKManager.getInstance().userAccountManager.switchToUser(account)
            runBlocking { GlobalServices.userManager.refresh() }
        }

        /** Runs the main looper and waits for background work, for up to five seconds or until an activity is started. */
        fun settle(): Intent? {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // 50 rounds of 100 ms looper time plus a 50 ms real sleep: at most 5 s of looper time
            // and about 2.5 s of sleeping.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // Returns at the first started activity and leaves any later ones queued.
                app.nextStartedActivity?.let { return it }
                Thread.sleep(50)
            }
            return null
        }

        /** The texts of the views that are shown. */
        fun texts(view: View): List<String> = when {
            // Hidden views and their children are skipped.
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            // A hint is listed next to the text, so empty fields still show what they ask for;
            // blank strings are dropped.
            view is TextView -> listOfNotNull(view.text?.toString(), view.hint?.toString()).filter { it.isNotBlank() }
            else -> emptyList()
        }
    }
}
