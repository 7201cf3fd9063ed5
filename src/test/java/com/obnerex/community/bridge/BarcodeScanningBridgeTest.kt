/*
 * Tests the barcode scanner interface that the community screen's web view exposes as
 * _barcodeScanner. Each call resolves its promise with a recorded __nimbus script and may start
 * BarcodePluginActivity. BarcodeCamera.detect feeds scans in, and results or errors reach the page
 * through callCallback with the id given to the call. The screen, page and scanner are lazy, so
 * each test builds its own guest screen on first use.
 */
package com.obnerex.community.bridge

import android.view.View
import android.widget.TextView
import com.salesforce.barcodescannerplugin.BarcodeCamera
import com.salesforce.barcodescannerplugin.BarcodePluginActivity
import com.salesforce.barcodescannerplugin.BarcodeScannerPluginWebViewBinder
import com.salesforce.barcodescannerplugin.BarcodeType
import com.salesforce.barcodescannerplugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BarcodeScanningBridgeTest {

    private val screen by lazy { createCommunityScreen() }
    private val page by lazy { screen.page }
    private val scanner by lazy { page.getJavascriptInterface("_barcodeScanner") as BarcodeScannerPluginWebViewBinder }

    /** Calls from the main thread reach the page at once. */
    private fun lastScript() = page.scripts.last()

    /** The next screen that the community screen started, which must be the scanner, shown. */
    private fun openScanner(): BarcodePluginActivity {
        // nextStartedActivity removes the intent it returns, so each call sees the next start and
        // not an earlier one.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(BarcodePluginActivity::class.java.name, intent.component?.className)
        // The intent must resolve, so the scanner activity is declared for the app.
        assertNotNull(screen.packageManager.resolveActivity(intent, 0))
        return Robolectric.buildActivity(BarcodePluginActivity::class.java, intent).setup().get()
    }

    @Test
    fun scansReachPageCallback() {
        // Options with promise id 1, a request for qr codes only, and callback id 2 for the
        // results.
        scanner.beginCapture("""{"promiseId":"1"}""", """{"barcodeTypes":["qr"]}""", "2")
        assertEquals("""__nimbus.resolvePromise("1", null, null)""", lastScript())
        var scannerScreen = openScanner()
        assertEquals(scannerScreen.getString(R.string.barcode_scanner_status),
            scannerScreen.findViewById<TextView>(R.id.status_text)!!.text)
        // An EAN13 code is not among the requested types: detect returns true, but nothing new
        // reaches the page and the scanner stays open.
        assertTrue(BarcodeCamera.detect(BarcodeType.EAN13, "ignored"))
        assertFalse(scannerScreen.isFinishing)
        assertEquals("""__nimbus.resolvePromise("1", null, null)""", lastScript())
        // A qr code goes to callback 2 with its type and value, shows the success indicator and
        // closes the scanner.
        assertTrue(BarcodeCamera.detect(BarcodeType.QR, "hello"))
        assertEquals("""__nimbus.callCallback("2", {"type":"qr","value":"hello"}, null)""", lastScript())
        assertEquals(View.VISIBLE, scannerScreen.findViewById<View>(R.id.scan_success_indicator)!!.visibility)
        assertTrue(scannerScreen.isFinishing)

        // After a finished capture, resumeCapture opens the scanner again and reports to the new
        // callback 4.
        scanner.resumeCapture("""{"promiseId":"3"}""", "4")
        assertEquals("""__nimbus.resolvePromise("3", null, null)""", lastScript())
        scannerScreen = openScanner()
        // Closing the scanner by hand sends USER_DISMISSED_SCANNER as the error to callback 4.
        scannerScreen.findViewById<View>(R.id.close_button)!!.performClick()
        assertEquals("""__nimbus.callCallback("4", null, {"code":"USER_DISMISSED_SCANNER","message":"The user closed the scanner"})""", lastScript())
        assertTrue(scannerScreen.isFinishing)

        scanner.beginCapture("""{"promiseId":"5"}""", "{}", "6")
        scannerScreen = openScanner()
        // endCapture from the page closes the open scanner and resolves its own promise 7.
        scanner.endCapture("""{"promiseId":"7"}""")
        assertEquals("""__nimbus.resolvePromise("7", null, null)""", lastScript())
        assertTrue(scannerScreen.isFinishing)
    }

    @Test
    fun badOptionsRejectedResumeNeedsCapture() {
        // With no capture begun, the error goes to callback 2 first and promise 1 is still
        // resolved after it, the order that takeLast(2) checks.
        scanner.resumeCapture("""{"promiseId":"1"}""", "2")
        assertEquals(listOf("""__nimbus.callCallback("2", null, {"code":"UNKNOWN_REASON","message":"No capture has begun"})""",
            """__nimbus.resolvePromise("1", null, null)"""), page.scripts.takeLast(2))

        // An unknown type rejects the call: promise 5's third argument carries an error that
        // mentions nope.
        scanner.beginCapture("""{"promiseId":"5"}""", """{"barcodeTypes":["nope"]}""", "6")
        val rejection = lastScript()
        assertTrue(rejection, rejection.startsWith("""__nimbus.resolvePromise("5", null, """) && "nope" in rejection)
    }
}
