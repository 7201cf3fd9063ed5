// Stand-in for the device camera and its barcode detector: there is no camera here, so a call to
// detect() stands for a barcode held in front of the camera.
package com.salesforce.barcodescannerplugin

object BarcodeCamera {

    /**
     * Told what the open camera sees.
     */
    interface Listener {
        fun onBarcode(type: BarcodeType, value: String)
    }

    private var listener: Listener? = null

    /**
     * Starts scanning for [listener]; the camera serves one listener at a time.
     */
    @Synchronized
    fun open(listener: Listener) {
        this.listener = listener
    }

    @Synchronized
    fun close() {
        listener = null
    }

    /**
     * A barcode comes into view; returns false when the camera is not open.
     */
    fun detect(type: BarcodeType, value: String): Boolean {
        val current = synchronized(this) { listener } ?: return false
        current.onBarcode(type, value)
        return true
    }
}
