package com.obnerex.community.bridge

import com.salesforce.barcodescannerplugin.BarcodeCamera
import com.salesforce.barcodescannerplugin.BarcodeScannerPluginWebViewBinder
import com.salesforce.barcodescannerplugin.BarcodeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BarcodeScanningBridgeTest {

    private val page by lazy { createCommunityScreen().page }
    private val scanner by lazy { page.getJavascriptInterface("_barcodeScanner") as BarcodeScannerPluginWebViewBinder }

    /** Calls from the main thread reach the page at once. */
    private fun lastScript() = page.scripts.last()

    @Test
    fun scansReachPageCallback() {
        scanner.beginCapture("""{"promiseId":"1"}""", """{"barcodeTypes":["qr"]}""", "2")
        assertEquals("""__nimbus.resolvePromise("1", null, null)""", lastScript())
        assertTrue(BarcodeCamera.detect(BarcodeType.QR, "hello"))
        assertEquals("""__nimbus.callCallback("2", {"type":"qr","value":"hello"}, null)""", lastScript())

        scanner.resumeCapture("""{"promiseId":"3"}""", "4")
        assertEquals("""__nimbus.resolvePromise("3", null, null)""", lastScript())
        assertTrue(BarcodeCamera.dismiss())
        assertEquals("""__nimbus.callCallback("4", null, {"code":"USER_DISMISSED_SCANNER","message":"The user closed the scanner"})""", lastScript())

        scanner.beginCapture("""{"promiseId":"5"}""", "{}", "6")
        scanner.endCapture("""{"promiseId":"7"}""")
        assertEquals("""__nimbus.resolvePromise("7", null, null)""", lastScript())
        assertFalse(BarcodeCamera.detect(BarcodeType.QR, "late"))
    }

    @Test
    fun otherTypesIgnoredBadOptionsRejectedResumeNeedsCapture() {
        scanner.resumeCapture("""{"promiseId":"1"}""", "2")
        assertEquals(listOf("""__nimbus.callCallback("2", null, {"code":"UNKNOWN_REASON","message":"No capture has begun"})""",
            """__nimbus.resolvePromise("1", null, null)"""), page.scripts.takeLast(2))

        scanner.beginCapture("""{"promiseId":"3"}""", """{"barcodeTypes":["ean13"]}""", "4")
        BarcodeCamera.detect(BarcodeType.QR, "ignored")
        assertEquals("""__nimbus.resolvePromise("3", null, null)""", lastScript())

        scanner.beginCapture("""{"promiseId":"5"}""", """{"barcodeTypes":["nope"]}""", "6")
        val rejection = lastScript()
        assertTrue(rejection, rejection.startsWith("""__nimbus.resolvePromise("5", null, """) && "nope" in rejection)
    }
}
