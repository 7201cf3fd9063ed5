/*
 * Exercises the user manager's account lifecycle and SessionManager. The first test goes from a
 * guest through a stored account, a refresh-token exchange with a mock server, and two logouts,
 * one without and one with the login page. The second test checks that a stored session past its
 * timeout is replaced. A session still within its timeout survives pause, update and a new
 * SessionManager reading the same box.
 */
package com.obnerex.community.sdk

import android.os.Looper
import com.obnerex.community.AppLauncher.Companion.awaitStartLogout
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.ailtn.AiltnSession
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserSessionTest {

    private val userManager get() = GlobalServices.userManager
    private val accounts get() = GlobalServices.sdkManager.userAccountManager
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each read consumes one
     * started activity.
     */
    private val startedActivity get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun guestLogsInRefreshesTokenAndLogsOut() = runBlocking {
        awaitStartLogout()
        assertTrue(userManager.user is User.Guest)
        assertEquals(AuthState.NotLoggedIn, userManager.authState)

        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"access_token":"fresh"}"""))
        // The login server is the mock server, which receives the token refresh. The instance
        // server is a separate address.
        val account = UserAccount("stale", "ref", server.url("/").toString(), null, "http://127.0.0.1:1",
            "00D1", "0051", "ann", "ann", null, null)
        accounts.switchToUser(account)
        // After switchToUser stores the account, refresh moves the state to IsLoggedIn.
        userManager.refresh()
        assertEquals(AuthState.IsLoggedIn, userManager.authState)
        userManager.refreshSession()
        // The exchange must be a refresh_token grant carrying the client id and the account's
        // refresh token "ref". The reply's token then backs the user's rest client.
        assertTrue(server.takeRequest().body.readUtf8().contains("grant_type=refresh_token&client_id=community-app&refresh_token=ref"))
        assertEquals("fresh", (userManager.user as User.LoggedIn).restClient.authToken)

        // Logging out without the login page clears the account at once, but authState stays
        // LoggingOut until the next refresh. Even after the main looper idles, no activity is
        // started.
        userManager.logout(showLoginPage = false)
        assertNull(accounts.currentUser)
        assertEquals(AuthState.LoggingOut, userManager.authState)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(startedActivity)
        userManager.refresh()
        assertEquals(AuthState.NotLoggedIn, userManager.authState)

        accounts.switchToUser(account)
        // The default logout opens CommunitiesLoginActivity.
        userManager.logout()
        assertEquals(CommunitiesLoginActivity::class.java.name, startedActivity.component?.className)
        server.shutdown()
    }

    @Test
    fun sessionIsKeptUntilTimeoutThenRenewed() = runBlocking {
        // The start's own session update must not overwrite the session stored below.
        settle()
        val box = GlobalServices.boxStore.boxFor(AiltnSession::class.java)
        box.removeAll()
        // The session's last time is 1000 ms beyond SESSION_TIMEOUT_MS ago, so it has timed out.
        box.put(AiltnSession("current", "old", System.currentTimeMillis() - SessionManager.SESSION_TIMEOUT_MS - 1000))
        val sessions = SessionManager(GlobalServices.boxStore, AndroidTime(), GlobalServices.markerScope)
        // A new manager reports the stored id before any update; the timeout takes effect on
        // update.
        assertEquals("old", sessions.currentSessionId)

        // update replaces the expired session with a new id, logs a legacy AppSession event and
        // sets the cookie to ailtnSessionId=<new id>.
        sessions.update()
        val id = sessions.currentSessionId
        assertNotEquals("old", id)
        assertEquals("ailtnSessionId=$id", sessions.sessionCookie.value)
        assertTrue(GlobalServices.communityEventStoreManager.fetchAllEvents()
            .any { it.name == "(Legacy) AppSession" })

        // After pause and update the session is still within its timeout, so the id stays. A new
        // manager on the same box reads the same id, which shows the id is stored and not only
        // held in memory.
        sessions.pause()
        sessions.update()
        assertEquals(id, sessions.currentSessionId)
        assertEquals(id, SessionManager(GlobalServices.boxStore, AndroidTime(), GlobalServices.markerScope).currentSessionId)
    }
}
