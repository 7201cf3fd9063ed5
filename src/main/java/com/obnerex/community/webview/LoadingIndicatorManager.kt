/*
 * Puts a view inside a full-size FrameLayout. If the view is a LoadingView, an inflated loading
 * overlay is stacked above it.
 */
package com.obnerex.community.webview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.obnerex.community.R

fun View.wrapInLoadingView(

    initialVisibility: Int = View.GONE

): FrameLayout {

    val frameLayout = FrameLayout(this.context)

    with(frameLayout) {

        layoutParams = FrameLayout.LayoutParams(

            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // This throws if the view already has a parent, so it must be detached first.
        addView(this@wrapInLoadingView)

        if (this@wrapInLoadingView is LoadingView) {

            // FrameLayout has no loadingIndicator, so this resolves to the wrapped view,
            // smart-cast to LoadingView.
            loadingIndicator = LayoutInflater

                .from(context)

                .inflate(R.layout.webview_loading_overlay, null)

                .apply { visibility = initialVisibility }

            // The overlay is added last, so it is drawn over the wrapped view.
            addView(loadingIndicator)
        }
    }

    return frameLayout
}
