package com.salesforce.barcodescannerplugin

import kotlinx.serialization.Serializable

/**
 * One scanned barcode: its [type] and the [value] it encodes.
 */
@Serializable
data class BarcodeScannerResult(
    val type: BarcodeType,
    val value: String
)
