/*
 * Checks whether the current user's REST client can reach the base sObject path, and sorts the
 * outcome into a sealed AccessResult. performApiAccessCheck moves to the IO dispatcher and reads
 * the user from userManager. For a logged-in user it sends one synchronous GET, and toAccessResult
 * maps the reply. A thrown error is logged and then mapped as if no response had arrived.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import com.salesforce.androidsdk.rest.RestResponse
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccessFaultManager(
    private val userManager: UserManager,
    private val logger: Logger
) {
    /**
     * A new GET request is built for each check, aimed at the SDK's base sObject path.
     */
    private fun buildRequest(): RestRequest {
        return RestRequest(
            RestRequest.RestMethod.GET,
            ApiVersionStrings.getBaseSObjectPath()
        )
    }

    /**
     * FAIL carries the status of any non-success reply other than 403; UNCHECKED is returned only
     * for guests.
     */
    sealed class AccessResult {
        object SUCCESS : AccessResult()
        data class FAIL(val code: Int) : AccessResult()
        object NOACCESS : AccessResult()
        object ERROR : AccessResult()
        object UNCHECKED : AccessResult()
    }

    // Checks whether the logged-in user has API access; guests are left unchecked.
    suspend fun performApiAccessCheck(): AccessResult = withContext(Dispatchers.IO) {
        when (val user = userManager.user) {
            is User.LoggedIn -> {
                testAccessOnEndpoint(user)
            }
            is User.Guest -> AccessResult.UNCHECKED
        }
    }

    private fun testAccessOnEndpoint(user: User.LoggedIn): AccessResult {
        return try {
            // sendSync blocks until the reply arrives, which is why performApiAccessCheck runs on
            // Dispatchers.IO.
            val response = user.restClient.sendSync(buildRequest())
            toAccessResult(response)
        } catch (t: Throwable) {
            logger.e("Error testing API access", t)
            toAccessResult(null)
        }
    }

    /**
     * The result is ERROR for a missing response, SUCCESS for a success, NOACCESS for 403, and
     * FAIL with the code otherwise; for example, a 500 reply gives FAIL(500).
     */
    fun toAccessResult(response: RestResponse?): AccessResult {
        // A null response makes isSuccess null, so the else branch handles the no-response case.
        return when (response?.isSuccess) {
            true -> {
                logger.i("API enabled check successful.")
                AccessResult.SUCCESS
            }
            false -> {
                logger.e("API enabled check failed with error: ${response.statusCode}")
                when (val statusCode = response.statusCode) {
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        AccessResult.NOACCESS
                    }
                    else -> {
                        AccessResult.FAIL(statusCode)
                    }
                }
            }
            else -> {
                logger.e("Unable to test API access")
                AccessResult.ERROR
            }
        }
    }
}
