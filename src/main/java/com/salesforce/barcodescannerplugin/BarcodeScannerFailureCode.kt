package com.salesforce.barcodescannerplugin

import kotlinx.serialization.Serializable

/**
 * Written under its constant name, e.g. "USER_DISMISSED_SCANNER", since no SerialName is given.
 */
@Serializable
enum class BarcodeScannerFailureCode {
    /** The user closed the scanner; the capture has ended. */
    USER_DISMISSED_SCANNER,

    /** Anything else, e.g. resuming when no capture has begun. */
    UNKNOWN_REASON,
}
