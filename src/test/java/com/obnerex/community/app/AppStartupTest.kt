/*
 * Checks app startup: the push notification channel exists, and the upgrade manager reports and
 * logs the move from stored version 0 to 9050000. A later onCreate, with the stored version back
 * at 0, a needs_upgrade flag, old version strings and a signed-in user, signs the user out,
 * rewrites one string and saves the new version. A further onCreate shows the rewrite does not run
 * again.
 */
package com.obnerex.community.app

import android.app.NotificationManager
import android.content.Context
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.activity.signIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {

    @Test
    fun startKeepsVersionResetsStoredVersionsOnceAndLogsOutFromBefore91() {
        val app = RuntimeEnvironment.getApplication() as CommunitiesApp
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("push"))
        // onUpgrade is a flow; first() takes its first pair, and the ten-second timeout makes the
        // test fail rather than hang.
        val upgrade = runBlocking { withTimeout(10_000) { GlobalServices.upgradeManager.onUpgrade().first() } }
        assertEquals(0 to 9050000, upgrade)
        idleUntil { ShadowLog.getLogs().any { "Upgraded from version 0 to 9050000" in it.msg } }

        val versions = app.getSharedPreferences("version_info", Context.MODE_PRIVATE)
        versions.edit().putString("a", "8.2.1").putString("b", "8.1.9").commit()
        app.getSharedPreferences("community_app_upgrade", Context.MODE_PRIVATE).edit()
            .putBoolean("needs_upgrade", true).commit()
        // Puts the stored version back to 0 so the next onCreate finds an upgrade again.
        runBlocking { app.updateData { it.toBuilder().setVersion(0).build() } }
        val accounts = signIn("https://l.test")
        app.onCreate()
        // Both the sign-out and the saved version happen later, so the test waits for both
        // together.
        idleUntil { accounts.currentUser == null && runBlocking { app.data().version } == 9050000 }
        // 8.2.1 comes back as 8.1.0, while 8.1.9 stays as it was.
        assertEquals(listOf("8.1.0", "8.1.9"), listOf(versions.getString("a", ""), versions.getString("b", "")))

        versions.edit().putString("a", "8.3.0").commit()
        app.onCreate()
        // The value written after the first rewrite is left alone on this start.
        assertEquals("8.3.0", versions.getString("a", ""))
    }
}
