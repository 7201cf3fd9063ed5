package com.salesforce.barcodescannerplugin

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds the camera preview in the scanner screen.
 */
class BarcodeScannerPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
