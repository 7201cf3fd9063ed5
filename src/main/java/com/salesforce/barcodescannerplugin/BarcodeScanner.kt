package com.salesforce.barcodescannerplugin

/**
 * Callbacks take both values as nullable, so callers must check which one arrived; beginCapture
 * starts the session that resumeCapture continues and endCapture stops.
 */
interface BarcodeScanner {
    /**
     * Begin capturing barcode inputs with the specified options.
     *
     * @param options capture configuration
     * @param callback invoked with the scanned bar code or failure.
     */
    fun beginCapture(options: BarcodeScannerOptions, callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit)

    /**
     * Resume barcode capture.
     *
     * @param callback invoked with the scanned bar code or failure.
     */
    fun resumeCapture(callback: (BarcodeScannerResult?, BarcodeScannerFailure?) -> Unit)

    /**
     * Stop the currently active barcode capturing session.
     */
    fun endCapture()
}
