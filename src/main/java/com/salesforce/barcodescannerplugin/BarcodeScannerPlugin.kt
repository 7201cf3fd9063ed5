package com.salesforce.barcodescannerplugin

import android.app.Activity
import com.salesforce.nimbus.Plugin

/**
 * Scans barcodes with the device camera. Each capture reports one barcode of the requested
 * types and then pauses; resumeCapture scans the next one with the same options. Callbacks run
 * on the activity's main thread.
 */
class BarcodeScannerPlugin(private val activity: Activity) : BarcodeScanner, Plugin {

    /**
     * The options of the capture that beginCapture started, until endCapture.
     */
    private var options: BarcodeScannerOptions? = null

    override fun beginCapture(
        options: BarcodeScannerOptions,
        callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit
    ) {
        this.options = options
        capture(options, callback)
    }

    override fun resumeCapture(callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit) {
        val options = options
        if (options == null) {
            deliver(callback, null, BarcodeScannerFailure(BarcodeScannerFailureCode.UNKNOWN_REASON, "No capture has begun"))
            return
        }
        capture(options, callback)
    }

    override fun endCapture() {
        options = null
        BarcodeCamera.close()
    }

    private fun capture(
        options: BarcodeScannerOptions,
        callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit
    ) {
        BarcodeCamera.open(object : BarcodeCamera.Listener {
            override fun onBarcode(type: BarcodeType, value: String) {
                // Barcodes of other types are ignored and scanning goes on.
                if (type !in options.barcodeTypes) return
                BarcodeCamera.close()
                deliver(callback, BarcodeScannerResult(type, value), null)
            }

            override fun onDismissed() {
                endCapture()
                deliver(callback, null, BarcodeScannerFailure(BarcodeScannerFailureCode.USER_DISMISSED_SCANNER, "The user closed the scanner"))
            }
        })
    }

    private fun deliver(
        callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit,
        result: BarcodeScannerResult?,
        failure: BarcodeScannerFailure?
    ) {
        activity.runOnUiThread { callback(result, failure) }
    }
}
