// Stand-in for the JavaScript bridge library (com.salesforce.nimbus): the Runtime of an Android WebView. Binders
// are added to the page as JavaScript interfaces; calls into the page go through
// evaluateJavascript on the main thread.
package com.salesforce.nimbus.bridge.webview

import android.annotation.SuppressLint
import android.os.Looper
import android.webkit.WebView
import com.salesforce.nimbus.Binder
import com.salesforce.nimbus.JSEncodable
import com.salesforce.nimbus.Runtime

class WebViewBridge internal constructor(
    private val webView: WebView,
    binders: List<Binder<WebView, String>>
) : Runtime<WebView, String> {

    init {
        for (binder in binders) {
            addInterface(binder)
            binder.bind(this)
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun addInterface(binder: Binder<WebView, String>) {
        webView.addJavascriptInterface(binder, "_${binder.pluginName}")
    }

    override fun invoke(
        functionName: String,
        args: Array<JSEncodable<String>?>,
        callback: ((String?) -> Unit)?
    ) {
        val script = "$functionName(${args.joinToString(", ") { it?.encode() ?: "null" }})"
        val evaluate = Runnable {
            webView.evaluateJavascript(script) { result -> callback?.invoke(result) }
        }
        // JavaScript interface calls arrive on a background thread; a WebView only runs scripts
        // from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) evaluate.run() else webView.post(evaluate)
    }

    /**
     * Collects the binders of [bridge].
     */
    class Builder internal constructor() {
        internal val binders = mutableListOf<Binder<WebView, String>>()

        fun bind(create: () -> Binder<WebView, String>) {
            binders += create()
        }
    }
}

/**
 * Attaches a bridge with the binders that [build] names to this WebView.
 */
fun WebView.bridge(build: WebViewBridge.Builder.() -> Unit): WebViewBridge =
    WebViewBridge(this, WebViewBridge.Builder().apply(build).binders)
