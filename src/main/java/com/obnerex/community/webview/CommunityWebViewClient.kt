/*
 * Extends Cordova's system web view client with the app's hooks: page starts and finishes run
 * Cordova's handling before the app's callback, requests are only observed, and the app alone
 * decides navigation.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.apache.cordova.engine.SystemWebViewClient

/**
 * The community web view's client: navigations go to [overrideUrlLoadingManager], every request is
 * passed to [requestInterceptor], and page starts and ends to [onPageStarted] / [onPageFinished].
 */
class CommunityWebViewClient(
    engine: CommunityWebViewEngine,
    private val overrideUrlLoadingManager: OverrideUrlLoadingManager,
    private val requestInterceptor: RequestInterceptor,
    private val onPageStarted: () -> Unit,
    private val onPageFinished: () -> Unit
) : SystemWebViewClient(engine) {

    /**
     * A null URL is never overridden, so the web view goes on loading it; Cordova's own override
     * logic is not consulted.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        url != null && overrideUrlLoadingManager.shouldOverrideUrlLoading(url)

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        // The request is only reported; the response still comes from Cordova's handling.
        requestInterceptor.intercept(request)
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished()
    }
}
