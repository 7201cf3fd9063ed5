/*
 * Chrome client for the auth web view that passes file-chooser requests, permission results and
 * selected-image results to a FileChooserManager bound to the given activity. Permission and
 * activity results reach the manager only through the two public forwarding methods.
 */
package com.obnerex.community.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class CommunityAuthWebChromeClient(
    activity: Activity
) : WebChromeClient() {

    /**
     * The lambda calls super, which gives the manager a way to reach the base WebChromeClient file
     * chooser.
     */
    private val fileChooserManager = FileChooserManager(activity) { webView, fileCallback, params ->
        super.onShowFileChooser(webView, fileCallback, params)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ) = fileChooserManager.onShowFileChooser(webView, filePathCallback, fileChooserParams)

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        fileChooserManager.onImageFileSelected(resultCode, intent)
    }
}
