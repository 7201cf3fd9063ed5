package com.obnerex.community.navigation

import com.obnerex.community.webview.CommunityWebView
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Puts pages into the community web view, on the main thread.
 */
class WebViewUrlLoader(private val lazyWebView: Lazy<CommunityWebView>) {

    /**
     * The web view is only touched on the main thread, so a first access to the lazy value also
     * builds it there.
     */
    suspend fun loadUrl(url: URI) = withContext(Dispatchers.Main) {
        lazyWebView.value.loadUrl(url.toString())
    }

    /**
     * Hands the page reference (its JSON text) to the web app's `window.navigateToPageRef`.
     */
    suspend fun openPageRef(pageRef: String) = withContext(Dispatchers.Main) {
        // The `NAVIGATE &&` guard skips the call while the page has not defined the function.
        // quote() turns the JSON text into a JavaScript string literal.
        lazyWebView.value.evaluateJavascript("$NAVIGATE && $NAVIGATE(${JSONObject.quote(pageRef)})", null)
    }

    private companion object {
        const val NAVIGATE = "window.navigateToPageRef"
    }
}
