// Stand-in for the mobile SDK's client manager: REST clients for an account or for a guest, and
// the options the login screen signs in with.
package com.salesforce.androidsdk.rest

import com.salesforce.androidsdk.accounts.UserAccount
import java.net.URI

class ClientManager {

    /** Sends to the account's community when it signed in on one, else to its instance. */
    fun peekRestClient(account: UserAccount): RestClient =
        RestClient(URI(account.communityUrl ?: account.instanceServer), account.authToken)

    fun peekUnauthenticatedRestClient(): RestClient = RestClient(null, null)

    /** The login server to sign in on and the app's OAuth client settings. */
    class LoginOptions(
        val loginUrl: String,
        val oauthCallbackUrl: String,
        val oauthClientId: String,
        val oauthScopes: List<String>,
    )
}
