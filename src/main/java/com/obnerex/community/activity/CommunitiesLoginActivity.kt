/*
 * Runs the community login screen, which wraps the OAuth web login, records login progress and
 * errors as markers, and passes file chooser results on to the web view. When the base login flow
 * asks for a helper, the activity creates its own CommunityOAuthWebviewHelper and keeps it, so
 * that permission and activity results can reach that helper's chrome client. Each page load
 * resets the error manager, and each URL the web view client checks is reported to it. The
 * manager's error stream is collected from construction onward and produces a marker and a long
 * toast for each error. Finishing the login marks whether an account came back and refreshes the
 * user manager, and onDestroy cancels the coroutine scope.
 */
package com.obnerex.community.activity

import android.app.ActionBar
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.ailtn.SessionManagerObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.toast
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.webview.CommunityAuthWebChromeClient
import com.obnerex.community.webview.FileChooserManager
import com.obnerex.community.webview.OverrideLoginUrlLoadingManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.ui.OAuthWebviewHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.json.JSONObject

class CommunitiesLoginActivity :
    LifecycleLoginActivity(),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalMarkerScope {

    /**
     * Set only in getOAuthWebviewHelper; until the base flow asks for a helper it stays null, and
     * forwarded permission or file results are dropped.
     */
    private var communityOAuthWebviewHelper: CommunityOAuthWebviewHelper? = null

    /**
     * Reads the community URL once, at construction, so this instance keeps that URL even if the
     * global value changes later.
     */
    private val loginErrorManager = LoginErrorManager(GlobalServices.currentCommunityUrl)

    init {
        // This collector lives on the activity's MainScope and stops only when onDestroy cancels
        // that scope.
        launch {
            loginErrorManager.onError().collect { errorState ->
                markError(GlobalMarker.NativeLoginError) {
                    attributes(JSONObject().put("errorState", errorState.toString()))
                }
                getString(R.string.ux_problem_community_not_loaded).toast(Toast.LENGTH_LONG)
            }
        }

        // Registered in init, so the observer is attached before any lifecycle event is
        // dispatched.
        lifecycle.addObserver(SessionManagerObserver())
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }

    override fun setTheme(resId: Int) {
        // The requested resId is ignored, and every theme request applies the community login
        // style.
        super.setTheme(R.style.CommunityLoginActivity)
    }

    override fun loadingLoginPage(loginUrl: String?) {
        // Clears the error manager's state before each page load, so its tracking starts fresh for
        // the new URL.
        loginErrorManager.onReset()

        launch {
            mark(GlobalMarker.NativeLoginLoadingUrl) {
                attributes(JSONObject().put("loginUrl", loginUrl))
            }
        }

        super.loadingLoginPage(loginUrl)
    }

    override fun finish(userAccount: UserAccount?) {
        // The marker and user refresh run in a coroutine, so super.finish goes ahead without
        // waiting for them.
        launch { finishCommunitiesLogin(userAccount) }
        super.finish(userAccount)
    }

    /**
     * Records whether the login signed an account in, then reloads the user so the app sees it.
     */
    private suspend fun finishCommunitiesLogin(userAccount: UserAccount?) {
        mark(GlobalMarker.NativeLoginAuthenticated, userAccount != null)
        GlobalServices.userManager.refresh()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here: the activity ends and its task is removed, and returning true
        // keeps the default back handling from running.
        return if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishAndRemoveTask()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    // Hides the action bar and never exposes it to callers.
    override fun getActionBar(): ActionBar? {
        super.getActionBar()?.also {
            it.hide()
        }
        return null
    }

    override fun onDestroy() {
        // Cancelling before the base teardown stops the error collector and any marker or refresh
        // coroutines still pending.
        cancel()
        super.onDestroy()
    }

    override fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        loginOptions: ClientManager.LoginOptions?,
        webView: WebView?,
        savedInstanceState: Bundle?
    ): OAuthWebviewHelper {
        val communityOAuthWebviewHelper = CommunityOAuthWebviewHelper(
            callback,
            loginOptions,
            webView,
            savedInstanceState
        )
        // Only the most recent helper is kept, so if this is called again, the earlier helper no
        // longer receives forwarded results.
        this.communityOAuthWebviewHelper = communityOAuthWebviewHelper
        return communityOAuthWebviewHelper
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // request code used by the web chrome client's file chooser permission request
        if (FileChooserManager.REQUEST_CODE_PERMISSIONS == requestCode) {
            // Only the file chooser's permission code is handled here; the safe call drops the
            // result if no helper exists yet.
            communityOAuthWebviewHelper?.handlePermissionsResult(requestCode, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // request code used by the web chrome client's file chooser
        if (FileChooserManager.REQUEST_CODE_IMAGE_FILE == requestCode) {
            // Only the file chooser's request code goes to the helper; all other results fall
            // through to the base activity.
            communityOAuthWebviewHelper?.onImageFileSelected(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    inner class CommunityOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        options: ClientManager.LoginOptions?,
        webView: WebView?,
        savedInstanceState: Bundle?
    ) : OAuthWebviewHelper(
        this@CommunitiesLoginActivity,
        callback,
        options,
        webView,
        savedInstanceState
    ) {
        private var communityAuthWebChromeClient: CommunityAuthWebChromeClient? = null
        private val overrideLoginUrlLoadingManager =
            OverrideLoginUrlLoadingManager(this@CommunitiesLoginActivity)

        override fun makeWebChromeClient(): WebChromeClient {
            return CommunityAuthWebChromeClient(this@CommunitiesLoginActivity).also {
                // Keeps the same chrome client the web view uses, so permission and file results
                // forwarded from the activity reach it.
                communityAuthWebChromeClient = it
            }
        }

        override fun makeWebViewClient(): WebViewClient {
            return CommunityAuthWebViewClient()
        }

        override fun onAuthFlowComplete(tokenResponse: OAuth2.TokenEndpointResponse?) {
            super.onAuthFlowComplete(tokenResponse)
            // The broadcast goes out only after the base class has handled the token response.
            this@CommunitiesLoginActivity.sendBroadcast(Intent("actionResetWebViewIfNeeded"))
        }

        fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
            communityAuthWebChromeClient?.handlePermissionsResult(requestCode, grantResults)
        }

        fun onImageFileSelected(resultCode: Int, data: Intent?) {
            communityAuthWebChromeClient?.onImageFileSelected(resultCode, data)
        }

        /**
         * Uses the plain username as the account name, without the instance server.
         */
        override fun buildAccountName(username: String, instanceServer: String?): String {
            return username
        }

        private inner class CommunityAuthWebViewClient : AuthWebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Delegates to the string overload so both entry points share one path; a null
                // request gives the string "null", because toString on a null Uri returns that
                // text.
                return shouldOverrideUrlLoading(view, request?.url.toString())
            }

            /**
             * Reports the url to the login error manager, then lets the override
             * manager handle it before falling back to the default implementation.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                loginErrorManager.onLoadUrl(url)

                // A true result means the web view does not load the URL itself; otherwise the
                // base client decides.
                val shouldOverrideUrlLoading = overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)
                return if (shouldOverrideUrlLoading) {
                    true
                } else {
                    // default implementation
                    super.shouldOverrideUrlLoading(view, url)
                }
            }
        }
    }

}
