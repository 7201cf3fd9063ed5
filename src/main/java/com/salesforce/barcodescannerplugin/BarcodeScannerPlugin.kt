package com.salesforce.barcodescannerplugin

import android.app.Activity
import android.content.Intent
import com.salesforce.nimbus.Plugin

/**
 * Scans barcodes with the device camera on the scanner screen, which it opens from [activity].
 * Each capture reports one barcode of the requested types and then pauses; resumeCapture scans
 * the next one with the same options. Callbacks run on the activity's main thread.
 */
class BarcodeScannerPlugin(private val activity: Activity) : BarcodeScanner, Plugin {

    /**
     * The options of the capture that beginCapture started, until endCapture.
     */
    private var options: BarcodeScannerOptions? = null

    /**
     * The callback of the capture that the scanner screen runs, until it reports.
     */
    private var callback: ((BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit)? = null

    /**
     * The scanner screen while it is open.
     */
    internal var screen: Activity? = null

    override fun beginCapture(
        options: BarcodeScannerOptions,
        callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit
    ) {
        // Kept so resumeCapture can scan again with the same options.
        this.options = options
        capture(callback)
    }

    override fun resumeCapture(callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit) {
        if (options == null) {
            // Without beginCapture there are no options, so the callback gets a failure and no
            // screen opens.
            deliver(callback, null, BarcodeScannerFailure(BarcodeScannerFailureCode.UNKNOWN_REASON, "No capture has begun"))
            return
        }
        capture(callback)
    }

    override fun endCapture() {
        options = null
        // After this, a barcode or dismissal of the running capture reports to no one.
        callback = null
        screen?.finish()
    }

    private fun capture(callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit) {
        this.callback = callback
        // The screen finds this plugin through the static field, so it must be set before the
        // screen starts.
        BarcodePluginActivity.plugin = this
        activity.startActivity(Intent(activity, BarcodePluginActivity::class.java))
    }

    /**
     * The scanner screen saw a barcode; true when it ends the capture.
     */
    internal fun onBarcode(type: BarcodeType, value: String): Boolean {
        // Barcodes of other types are ignored and scanning goes on.
        if (type !in options?.barcodeTypes.orEmpty()) return false
        // A barcode seen after the callback was used is ignored, so each capture reports one
        // barcode.
        val callback = callback ?: return false
        // Cleared before delivering, so a second barcode seen meanwhile is not reported too.
        this.callback = null
        deliver(callback, BarcodeScannerResult(type, value), null)
        return true
    }

    /**
     * The user closed the scanner screen.
     */
    internal fun onDismissed() {
        // Read before endCapture, which clears it.
        val callback = callback
        endCapture()
        if (callback != null) {
            deliver(callback, null, BarcodeScannerFailure(BarcodeScannerFailureCode.USER_DISMISSED_SCANNER, "The user closed the scanner"))
        }
    }

    private fun deliver(
        callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit,
        result: BarcodeScannerResult?,
        failure: BarcodeScannerFailure?
    ) {
        // Callbacks run on the main thread, whatever thread reported.
        activity.runOnUiThread { callback(result, failure) }
    }
}
