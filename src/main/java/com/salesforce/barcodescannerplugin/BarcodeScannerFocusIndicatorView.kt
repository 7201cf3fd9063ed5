package com.salesforce.barcodescannerplugin

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The box in the scanner screen that shows where a barcode is looked for.
 */
class BarcodeScannerFocusIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
