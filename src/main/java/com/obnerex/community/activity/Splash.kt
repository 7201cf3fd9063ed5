package com.obnerex.community.activity

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.obnerex.community.R
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.mark
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How long the community screen keeps its splash while the community loads.
 */
object SPLASH_TIMING {
    /**
     * The longest wait for the community's first load, all its steps together; then the splash
     * gives way.
     */
    const val cumulativeTimeoutMs: Long = 30_000
}

/**
 * Covers the screen with the brand colour (as the start gate's window shows it) until the view
 * model's experience becomes SplashDismissed, or at the latest after [SPLASH_TIMING]. May be called
 * before super.onCreate: the cover is put on top of the content once the screen starts.
 */
internal fun CommunitiesWebviewActivity.startSplash() {
    var cover: View? = null
    viewModel.experience.value = Experience.Splash
    viewModel.experience.observe(this) { experience ->
        when (experience) {
            Experience.Splash -> if (cover == null) {
                val view = View(this).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.facadePrimary))
                    // Takes the touches, so the page below cannot be used unseen.
                    isClickable = true
                }
                cover = view
                addContentView(
                    view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                launch { mark(GlobalMarker.CommunitySplashShown) }
            }
            Experience.SplashDismissed -> cover?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                cover = null
                launch { mark(GlobalMarker.CommunitySplashHidden) }
            }
        }
    }
    launch {
        delay(SPLASH_TIMING.cumulativeTimeoutMs)
        if (viewModel.experience.value == Experience.Splash) {
            viewModel.experience.value = Experience.SplashDismissed
            mark(GlobalMarker.CommunitySplashHiddenViaTimeout)
        }
    }
}
