// Stand-in for the mobile SDK's hybrid screen, on Cordova's CordovaActivity: hands the current
// user's REST client to each resume, tells the screen when the user changed or logged out, starts
// the login and refreshes the session.
package com.salesforce.androidsdk.phonegap.ui

import android.os.Bundle
import android.util.Log
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.RestClient
import kotlin.concurrent.thread
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaActivity

open class SalesforceDroidGapActivity : CordovaActivity() {

    /** The user this screen last showed ("orgId/userId"), null for a guest. */
    private var shownUser: String? = null

    private var pendingAuthentication: CallbackContext? = null

    private val UserAccount.key get() = "$orgId/$userId"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shownUser = SalesforceSDKManager.getInstance().userAccountManager.currentUser?.key
    }

    override fun onResume() {
        super.onResume()
        val sdkManager = SalesforceSDKManager.getInstance()
        val account = sdkManager.userAccountManager.currentUser
        if (account?.key != shownUser) {
            if (account == null) onLogoutComplete() else onUserSwitched()
            shownUser = account?.key
        }
        if (account != null) {
            pendingAuthentication?.success()
            pendingAuthentication = null
        }
        onResume(account?.let { sdkManager.clientManager.peekRestClient(it) })
    }

    /** Runs at the end of each resume with the current user's client; null for a guest. */
    open fun onResume(client: RestClient?) {}

    /** The page a guest is shown; null when there is none. */
    open fun getUnauthenticatedStartPage(): String? = null

    /** Shows the login page; [callbackContext] hears success once a user is signed in. */
    fun authenticate(callbackContext: CallbackContext?) {
        pendingAuthentication = callbackContext
        SalesforceSDKManager.getInstance().userAccountManager.switchToNewUser()
    }

    /**
     * Refreshes the current user's access token off the main thread, then loads [url]; the URL is
     * loaded even when the refresh fails.
     */
    open fun refresh(url: String?) {
        thread(name = "SessionRefresh") {
            val userAccountManager = SalesforceSDKManager.getInstance().userAccountManager
            try {
                userAccountManager.refreshToken(userAccountManager.currentUser)
            } catch (t: Throwable) {
                Log.w(LOG_TAG, "Access token refresh failed", t)
            }
            runOnUiThread { url?.let { loadUrl(it) } }
        }
    }

    /** Another user signed in since this screen last resumed. */
    open fun onUserSwitched() {}

    /** The user this screen showed has logged out. */
    open fun onLogoutComplete() {
        shownUser = null
    }

    private companion object {
        const val LOG_TAG = "SalesforceDroidGap"
    }
}
