// Stand-in for the mobile SDK's login web view helper: loads the login server's authorize page and
// completes the sign-in from the callback URL the page is sent to (the token and ids are in its
// fragment), making the new account the current one.
package com.salesforce.androidsdk.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager

/** The saved state is not used: the login page is loaded afresh. */
open class OAuthWebviewHelper(
    private val activity: Activity,
    private val callback: OAuthWebviewHelperEvents?,
    private val options: ClientManager.LoginOptions?,
    private val webView: WebView?,
    @Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?,
) {
    /** What the login screen hears from the helper. */
    interface OAuthWebviewHelperEvents {
        fun loadingLoginPage(loginUrl: String?)

        /** The login ended, with the new account or null when it failed. */
        fun finish(userAccount: UserAccount?)
    }

    /** Sets up the web view and loads the authorize page of the login server. */
    fun loadLoginPage() {
        val webView = webView ?: return
        val options = options ?: return
        @Suppress("SetJavaScriptEnabled")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = makeWebViewClient()
        webView.webChromeClient = makeWebChromeClient()
        val loginUrl = Uri.parse(options.loginUrl.trimEnd('/') + "/services/oauth2/authorize").buildUpon()
            .appendQueryParameter("display", "touch")
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("client_id", options.oauthClientId)
            .appendQueryParameter("redirect_uri", options.oauthCallbackUrl)
            .appendQueryParameter("scope", options.oauthScopes.joinToString(" "))
            .build()
            .toString()
        callback?.loadingLoginPage(loginUrl)
        webView.loadUrl(loginUrl)
    }

    open fun makeWebChromeClient(): WebChromeClient = WebChromeClient()

    open fun makeWebViewClient(): WebViewClient = AuthWebViewClient()

    /**
     * Makes the account of [tokenResponse] the current one and ends the login; a null
     * [tokenResponse] ends it failed.
     */
    open fun onAuthFlowComplete(tokenResponse: OAuth2.TokenEndpointResponse?) {
        val account = tokenResponse?.let {
            val userId = checkNotNull(it.userId) { "No user id in the identity URL" }
            val username = it.username ?: userId
            val instanceServer = it.instanceUrl ?: options?.loginUrl.orEmpty()
            UserAccount(
                authToken = it.authToken,
                refreshToken = it.refreshToken,
                loginServer = options?.loginUrl.orEmpty(),
                idUrl = it.idUrl,
                instanceServer = instanceServer,
                orgId = checkNotNull(it.orgId) { "No org id in the identity URL" },
                userId = userId,
                username = username,
                accountName = buildAccountName(username, instanceServer),
                communityId = it.communityId,
                communityUrl = it.communityUrl,
            )
        }
        account?.let { SalesforceSDKManager.getInstance().userAccountManager.switchToUser(it) }
        callback?.finish(account)
    }

    open fun buildAccountName(username: String, instanceServer: String?): String =
        if (instanceServer == null) username else "$username ($instanceServer)"

    /** Catches the callback URL; every other URL loads in the web view. */
    open inner class AuthWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            shouldOverrideUrlLoading(view, request?.url?.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val callbackUrl = options?.oauthCallbackUrl
            if (url == null || callbackUrl == null || !url.startsWith(callbackUrl)) return false
            val params = Uri.parse(url).encodedFragment.orEmpty().split('&')
                .filter { it.contains('=') }
                .associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=')) }
            val response = runCatching { OAuth2.TokenEndpointResponse(params) }.getOrNull()
            activity.runOnUiThread { onAuthFlowComplete(response) }
            return true
        }
    }
}
