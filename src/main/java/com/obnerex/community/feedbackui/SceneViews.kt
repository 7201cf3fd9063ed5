/*
 * Shared view helpers for the feedback scenes: column stacks views vertically, and title makes a
 * heading.
 */
package com.obnerex.community.feedbackui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical column with the usual screen padding.
 */
internal fun column(context: Context, vararg views: View): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels; density 2.625 gives 42, and toInt truncates any fraction.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // Each child fills the width and takes its own height.
        views.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
    }

internal fun title(context: Context, text: CharSequence): TextView =
    TextView(context).apply {
        this.text = text
        // This value is in scaled pixels (sp).
        textSize = 20f
    }
