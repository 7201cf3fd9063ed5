// Stand-in for the mobile SDK's manager: the one object that holds the app's accounts, REST
// clients and login servers, the device id, and the logout.
package com.salesforce.androidsdk.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.phonegap.ui.SalesforceDroidGapActivity
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.androidsdk.rest.ClientManager
import java.util.UUID

/**
 * [mainActivityClass] is started when a login ends with nothing below it, [loginActivityClass]
 * shows the login page. Building the manager makes it the SDK's instance.
 */
open class SalesforceSDKManager(
    context: Context,
    val mainActivityClass: Class<out Activity>,
    val loginActivityClass: Class<out Activity>,
    val loginServerManager: LoginServerManager,
) {
    val appContext: Context = context.applicationContext

    val userAccountManager = UserAccountManager(this)

    val clientManager = ClientManager()

    /** Gets each push message that the app receives (see PushService). */
    @Volatile
    var pushNotificationReceiver: PushNotificationInterface? = null

    /** True while [logout] runs. */
    @Volatile
    var isLoggingOut = false
        private set

    /** A random id made on first use and kept for the life of the install. */
    val deviceId: String by lazy {
        val prefs = appContext.getSharedPreferences("sdk_device", Context.MODE_PRIVATE)
        prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).commit()
        }
    }

    init {
        instance = this
    }

    /**
     * Signs the current account out: forgets it and the web session's cookies, tells
     * [frontActivity] when it is a hybrid screen, then shows the login page if [showLoginPage].
     * With no account signed in there is nothing to sign out.
     */
    open fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        userAccountManager.currentUser ?: return
        isLoggingOut = true
        try {
            // Unlike the SDK's logout, this one does not revoke the account's refresh token on its
            // login server; it only forgets the account locally.
            userAccountManager.switchToUser(null)
        } finally {
            // The logout ends once the web session's cookies are gone.
            Handler(Looper.getMainLooper()).post { CookieManager.getInstance().removeAllCookies { isLoggingOut = false } }
        }
        (frontActivity as? SalesforceDroidGapActivity)?.let { it.runOnUiThread { it.onLogoutComplete() } }
        if (showLoginPage) userAccountManager.switchToNewUser()
    }

    companion object {
        @Volatile
        internal var instance: SalesforceSDKManager? = null
            private set

        fun getInstance(): SalesforceSDKManager =
            instance ?: throw IllegalStateException("The SDK manager has not been built yet")
    }
}
