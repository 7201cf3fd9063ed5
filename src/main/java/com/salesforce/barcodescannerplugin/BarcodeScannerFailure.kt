/*
 * Describes a barcode scan failure as a code plus optional message, serializable with
 * kotlinx.serialization.
 */
package com.salesforce.barcodescannerplugin

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing message field becomes null.
 */
@Serializable
data class BarcodeScannerFailure(
    val code: BarcodeScannerFailureCode,
    val message: String? = null
)
