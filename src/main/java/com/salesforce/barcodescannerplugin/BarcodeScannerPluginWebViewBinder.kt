/*
 * Exposes a BarcodeScannerPlugin to JavaScript running in a WebView through Nimbus. JavaScript
 * calls the @JavascriptInterface methods with JSON promise metadata. Each method reads promiseId,
 * forwards the call to the plugin, then settles that promise through the bound Runtime, passing an
 * error message if the plugin threw. Scan results come back separately: a callback object relays
 * each result or failure to the JavaScript callback named by callbackId. Calls made before bind or
 * after unbind still reach the plugin, but nothing is sent back to JavaScript.
 */
@file:JvmName("BarcodeScannerPluginWebViewBinderKt")

package com.salesforce.barcodescannerplugin

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.salesforce.nimbus.Binder
import com.salesforce.nimbus.JSEncodable
import com.salesforce.nimbus.KotlinJSONEncodable
import com.salesforce.nimbus.NIMBUS_JSON_TYPE
import com.salesforce.nimbus.Plugin
import com.salesforce.nimbus.PrimitiveJSONEncodable
import com.salesforce.nimbus.Runtime

import org.json.JSONObject

class BarcodeScannerPluginWebViewBinder(
            private val target: BarcodeScannerPlugin
        ) : Binder<WebView, String> {

            override val plugin: Plugin get() = target
            override val pluginName: String = "barcodeScanner"

            /**
             * Set only between bind and unbind. Every call back to JavaScript uses a safe call on
             * it, so while it is null, results, failures and promise settlements are dropped.
             */
            private var runtime: Runtime<WebView, String>? = null

            override fun bind(runtime: Runtime<WebView, String>) {
                this.runtime = runtime
            }

            /**
             * Clears the slot whichever runtime is passed in.
             */
            override fun unbind(runtime: Runtime<WebView, String>) {
                this.runtime = null
            }

            
    @JavascriptInterface
    fun beginCapture(promiseMetadata: String, optionsString: String, callbackId: String) {
        // This parse happens before the try, so malformed metadata or a missing promiseId throws
        // out of the method and no promise is settled.
        val data = JSONObject(promiseMetadata)
        val promiseId = data.getString("promiseId")

        try {
            // If decoding fails, control goes to the catch below and the promise is rejected with
            // the decoder's message.
            val options = NIMBUS_JSON_TYPE.decodeFromString(BarcodeScannerOptions.serializer(), optionsString)
            // The plugin may pass null for either argument. Each non-null one is encoded with its
            // serializer and the other slot is sent as null, so JavaScript receives (callbackId,
            // result, failure).
            val scanCallback = object : Function2<BarcodeScannerResult?, BarcodeScannerFailure?, Unit> {
                override fun invoke(result: BarcodeScannerResult?, failure: BarcodeScannerFailure?) {
                    runtime?.invoke("__nimbus.callCallback", arrayOf<JSEncodable<String>?>(
                        PrimitiveJSONEncodable(callbackId),
                        if (result != null) KotlinJSONEncodable(result, BarcodeScannerResult.serializer()) else null,
                        if (failure != null) KotlinJSONEncodable(failure, BarcodeScannerFailure.serializer()) else null,
                        ), null)
                }

                // Runs only when the JVM garbage-collects this object, so the JavaScript callback
                // is not released while the plugin still references it.
                protected fun finalize() {
                    runtime?.invoke("__nimbus.releaseCallback", arrayOf<JSEncodable<String>?>(
                        PrimitiveJSONEncodable(callbackId),
                    ), null)
                }
            }
            target.beginCapture(options, scanCallback) 

            // Resolves with no value as soon as the plugin call returns, not when a barcode is
            // read; scanned values arrive only through the callback.
            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                null,
                ), null)
        } catch (e: Throwable) {
            // Reject the promise if there was an exception. Try to help the developer with at least the error message
            val errorString = e.message ?: "Error"
            // A null exception message is sent as "Error".
            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                PrimitiveJSONEncodable(errorString),
                ), null)
        }
    }

    @JavascriptInterface
    fun resumeCapture(promiseMetadata: String, callbackId: String) {
        val data = JSONObject(promiseMetadata)
        val promiseId = data.getString("promiseId")

        try {
            val scanCallback = object : Function2<BarcodeScannerResult?, BarcodeScannerFailure?, Unit> {
                override fun invoke(result: BarcodeScannerResult?, failure: BarcodeScannerFailure?) {
                    runtime?.invoke("__nimbus.callCallback", arrayOf<JSEncodable<String>?>(
                        PrimitiveJSONEncodable(callbackId),
                        if (result != null) KotlinJSONEncodable(result, BarcodeScannerResult.serializer()) else null,
                        if (failure != null) KotlinJSONEncodable(failure, BarcodeScannerFailure.serializer()) else null,
                        ), null)
                }

                protected fun finalize() {
                    runtime?.invoke("__nimbus.releaseCallback", arrayOf<JSEncodable<String>?>(
                        PrimitiveJSONEncodable(callbackId),
                    ), null)
                }
            }
            // Uses the same callback wiring as beginCapture but decodes no options, so only plugin
            // exceptions reach the catch.
            target.resumeCapture(scanCallback) 

            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                null,
                ), null)
        } catch (e: Throwable) {
            // Reject the promise if there was an exception. Try to help the developer with at least the error message
            val errorString = e.message ?: "Error"
            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                PrimitiveJSONEncodable(errorString),
                ), null)
        }
    }

    @JavascriptInterface
    fun endCapture(promiseMetadata: String) {
        val data = JSONObject(promiseMetadata)
        val promiseId = data.getString("promiseId")

        try {
            // No callback is involved; the promise settles after the plugin returns or throws.
            target.endCapture()
            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                null,
                ), null)
        } catch (e: Throwable) {
            // Reject the promise if there was an exception. Try to help the developer with at least the error message
            val errorString = e.message ?: "Error"
            runtime?.invoke("__nimbus.resolvePromise", arrayOf<JSEncodable<String>?>(
                PrimitiveJSONEncodable(promiseId),
                null,
                PrimitiveJSONEncodable(errorString),
                ), null)
        }
    }

        }

/**
 * Returns a binder that can be bound to a Nimbus Runtime.
 */
fun BarcodeScannerPlugin.webViewBinder(): BarcodeScannerPluginWebViewBinder {
    // Each call creates a new binder with its own runtime slot around the same plugin.
    return BarcodeScannerPluginWebViewBinder(this)
}
