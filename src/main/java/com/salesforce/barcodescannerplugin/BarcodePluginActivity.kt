package com.salesforce.barcodescannerplugin

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import com.salesforce.barcodescannerplugin.databinding.BarcodePluginActivityBinding

/**
 * The scanner screen: the camera is open while it shows, and each barcode it sees goes to the
 * capture of [plugin]; the close button and Back dismiss the capture.
 */
class BarcodePluginActivity : ComponentActivity(), BarcodeCamera.Listener {

    companion object {
        /**
         * The plugin whose capture the screen runs; set before the screen opens.
         */
        internal var plugin: BarcodeScannerPlugin? = null
    }

    private lateinit var binding: BarcodePluginActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = BarcodePluginActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.statusText.setText(R.string.barcode_scanner_status)
        binding.topActionBar.closeButton.setOnClickListener { dismiss() }
        // Lets endCapture finish this screen.
        plugin?.screen = this
    }

    override fun onResume() {
        super.onResume()
        // The camera is open only while the screen is in front; onPause closes it before super.
        BarcodeCamera.open(this)
    }

    override fun onPause() {
        BarcodeCamera.close()
        super.onPause()
    }

    override fun onDestroy() {
        // The link is cleared only if no newer screen has taken it over.
        if (plugin?.screen === this) plugin?.screen = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        dismiss()
    }

    /**
     * The camera may detect off the main thread.
     */
    override fun onBarcode(type: BarcodeType, value: String) {
        runOnUiThread {
            // False keeps the screen scanning, e.g. for a type that was not asked for.
            if (plugin?.onBarcode(type, value) == true) {
                binding.scanSuccessIndicator.visibility = View.VISIBLE
                finish()
            }
        }
    }

    private fun dismiss() {
        // onDismissed ends the capture, which finishes this screen as well.
        plugin?.onDismissed()
        finish()
    }
}
