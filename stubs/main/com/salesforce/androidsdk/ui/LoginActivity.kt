// Stand-in for the mobile SDK's login screen: a full-screen web view that shows the selected login
// server's login page and closes when the sign-in ends.
package com.salesforce.androidsdk.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.BootConfig
import com.salesforce.androidsdk.rest.ClientManager

open class LoginActivity : Activity(), OAuthWebviewHelper.OAuthWebviewHelperEvents {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_DeviceDefault_Light)
        super.onCreate(savedInstanceState)
        val sdkManager = SalesforceSDKManager.getInstance()
        val loginServer = sdkManager.loginServerManager.selectedLoginServer ?: run {
            // No login server to sign in on.
            finish(null)
            return
        }
        val bootConfig = BootConfig.getBootConfig(this)
        val loginOptions = ClientManager.LoginOptions(
            loginServer.url,
            bootConfig.oauthRedirectURI,
            bootConfig.remoteAccessConsumerKey,
            bootConfig.oauthScopes
        )
        val webView = WebView(this)
        setContentView(webView)
        getOAuthWebviewHelper(this, loginOptions, webView, savedInstanceState).loadLoginPage()
    }

    open fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        loginOptions: ClientManager.LoginOptions?,
        webView: WebView?,
        savedInstanceState: Bundle?
    ): OAuthWebviewHelper = OAuthWebviewHelper(this, callback, loginOptions, webView, savedInstanceState)

    /** Shows the login server's host as the title. */
    override fun loadingLoginPage(loginUrl: String?) {
        actionBar?.title = loginUrl?.let { Uri.parse(it).host }
    }

    /** Closes the screen; after a sign-in with nothing below it, the app's main screen starts. */
    override fun finish(userAccount: UserAccount?) {
        if (userAccount != null && isTaskRoot) {
            startActivity(Intent(this, SalesforceSDKManager.getInstance().mainActivityClass))
        }
        finish()
    }
}
