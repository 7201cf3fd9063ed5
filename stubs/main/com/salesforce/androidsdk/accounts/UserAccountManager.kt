// Stand-in for the mobile SDK's user account manager: keeps the current account in
// SharedPreferences (so a signed-in user survives a restart), starts the login screen and
// refreshes the access token.
package com.salesforce.androidsdk.accounts

import android.content.Context
import android.content.Intent
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.config.BootConfig
import org.json.JSONObject

class UserAccountManager internal constructor(private val sdkManager: SalesforceSDKManager) {

    /**
     * Accounts are kept in SharedPreferences here, unlike the SDK, which keeps them in Android's
     * AccountManager.
     */
    private val prefs = sdkManager.appContext.getSharedPreferences("sdk_user_accounts", Context.MODE_PRIVATE)

    /** The signed-in account, or null for a guest. */
    val currentUser: UserAccount?
        get() = prefs.getString(KEY_CURRENT, null)?.let { UserAccount.fromJson(JSONObject(it)) }

    /** Makes [account] the current one; null signs the current account out. */
    fun switchToUser(account: UserAccount?) {
        prefs.edit().apply {
            if (account == null) remove(KEY_CURRENT) else putString(KEY_CURRENT, account.toJson().toString())
        }.commit()
    }

    /** Shows the login screen; the account it signs in becomes the current one. */
    fun switchToNewUser() {
        sdkManager.appContext.startActivity(
            Intent(sdkManager.appContext, sdkManager.loginActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Gets a new access token for [account] from its login server with its refresh token, and
     * stores it if [account] is still the current one. Blocks; throws when the server refuses.
     */
    fun refreshToken(account: UserAccount?) {
        val refreshToken = account?.refreshToken ?: return
        val response = OAuth2.refreshAuthToken(
            account.loginServer,
            BootConfig.getBootConfig(sdkManager.appContext).remoteAccessConsumerKey,
            refreshToken
        )
        val refreshed = account.copy(
            authToken = response.authToken,
            instanceServer = response.instanceUrl ?: account.instanceServer
        )
        synchronized(this) {
            val current = currentUser
            if (current?.userId == account.userId && current.orgId == account.orgId) switchToUser(refreshed)
        }
    }

    private companion object {
        const val KEY_CURRENT = "current"
    }
}
