/*
 * Walks the API access check through each of its outcomes: UNCHECKED with no signed-in user,
 * SUCCESS on a reply to the REST sobjects listing sent with the user's bearer token, NOACCESS on
 * 403, FAIL with the status code on 500, and ERROR once the server is gone. All calls share one
 * mock server and one signed-in user, so their order matters.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.AppLauncher.Companion.signInAfterStart
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager.AccessResult
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiAccessCheckTest {

    @Test
    fun checkGivesResultOfRestApiCall() = runBlocking {
        val check = GlobalServices.accessFaultManager
        assertEquals(AccessResult.UNCHECKED, check.performApiAccessCheck())

        val server = MockWebServer()
        // The user's instance URL is the mock server, so the check's request lands there.
        signInAfterStart(UserAccount("tok", null, "", null, server.url("/").toString(), "00D1", "0051", "ann", "ann", null, null))
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(AccessResult.SUCCESS, check.performApiAccessCheck())
        val request = server.takeRequest()
        assertEquals("/services/data/v55.0/sobjects", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))

        server.enqueue(MockResponse().setResponseCode(403))
        assertEquals(AccessResult.NOACCESS, check.performApiAccessCheck())
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(AccessResult.FAIL(500), check.performApiAccessCheck())
        server.shutdown()
        // After shutdown the connection itself fails, which maps to ERROR rather than to a status
        // code.
        assertEquals(AccessResult.ERROR, check.performApiAccessCheck())
    }
}
