/*
 * Attaches native objects to a web view and then runs script sources inside it. The web view is
 * resolved through a Lazy, so it is only created or fetched on first use. injectInterfaces builds
 * a Nimbus bridge with the barcode scanner plugin bound to it, then registers each JsInterface
 * under its jsName. injectSources then evaluates nimbus.js followed by the configured script file.
 */
package com.obnerex.community.webview

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.interfaces.Logger
import com.salesforce.barcodescannerplugin.BarcodeScannerPlugin
import com.salesforce.barcodescannerplugin.webViewBinder
import com.salesforce.nimbus.bridge.webview.WebViewBridge
import com.salesforce.nimbus.bridge.webview.bridge
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JsInterfaceManager(

    private val logger: Logger,
    activity: CommunitiesWebviewActivity,
    private val lazyWebView: Lazy<CommunityWebView>,
    internalBridgeJsInterface: InternalBridgeJsInterface,
    bridgeJsInterface: BridgeJsInterface,
    promiseJsInterface: PromiseJsInterface,
    private val injectedJsPath: File

) {

    private var injectedDeferred: CompletableDeferred<Unit>? = null

    // The promise interface is not injected
    private val interfaces: List<JsInterface> = listOfNotNull(

        internalBridgeJsInterface,
        bridgeJsInterface,
        null as PromiseJsInterface?

    )

    /**
     * The plugin is built from the activity the first time the bridge binder asks for it.
     */
    private val barcodeScannerPlugin by lazy { BarcodeScannerPlugin(activity) }

    private var webViewBridge: WebViewBridge? = null

    /**
     * WebView methods must be called on the main thread, so this switches to Dispatchers.Main
     * whatever the caller's context.
     */
    internal suspend fun injectInterfaces() = withContext(Dispatchers.Main) {

        // Each call builds a new bridge and replaces the one held in webViewBridge.
        webViewBridge = lazyWebView.value.bridge {
            bind { barcodeScannerPlugin.webViewBinder() }
        }
        logger.i("Injected Nimbus JavaScript interfaces")

        for (jsInterface in interfaces) {

            // Page scripts reach the object through a global named after jsName.
            lazyWebView.value.addJavascriptInterface(jsInterface, jsInterface.jsName)
            logger.i("Injected JavaScript interface: ${jsInterface.jsName}")
        }
    }

    /**
     * Unlike injectInterfaces, this runs on the caller's dispatcher.
     */
    internal suspend fun injectSources() {

        val webView = lazyWebView.value

        webView.evaluateJavaScript(File("nimbus.js"))
        logger.i("Injected Nimbus JavaScript source")

        webView.evaluateJavaScript(injectedJsPath)
        logger.i("Injected JavaScript source: $injectedJsPath")

        // This completes the deferred only if one has been set. Completing one that is already
        // complete has no effect.
        injectedDeferred?.complete(Unit)
    }
}
