package com.salesforce.barcodescannerplugin

import kotlinx.serialization.Serializable

/**
 * Only barcodes of [barcodeTypes] are reported; by default every type is.
 */
@Serializable
data class BarcodeScannerOptions(
    val barcodeTypes: List<BarcodeType> = BarcodeType.entries.toList()
)
