/*
 * Lists the barcode symbologies the scanner can report, each serialized under its own JSON name.
 */
package com.salesforce.barcodescannerplugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BarcodeType {
    /**
     * JSON carries the serial names, e.g. DATA_MATRIX as "dataMatrix".
     */
    @SerialName("code128") CODE128,
    @SerialName("code39") CODE39,
    @SerialName("code93") CODE93,
    @SerialName("dataMatrix") DATA_MATRIX,
    @SerialName("ean13") EAN13,
    @SerialName("ean8") EAN8,
    @SerialName("itf") ITF,
    @SerialName("pdf417") PDF417,
    @SerialName("qr") QR,
    @SerialName("upce") UPCE,
}
