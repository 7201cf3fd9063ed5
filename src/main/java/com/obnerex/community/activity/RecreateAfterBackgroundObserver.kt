package com.obnerex.community.activity

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import io.objectbox.BoxStore

/**
 * Recreates [activity] when it starts again after at least [RECREATE_AFTER_BACKGROUND_MS] in the
 * background, so a long-left screen comes back with a fresh page and session.
 */
class RecreateAfterBackgroundObserver(
    private val activity: Activity,
    boxStore: BoxStore
) : DefaultLifecycleObserver {

    private var stopTimeMs by StopTimeMsProperty(
        activity::class.java.name,
        boxStore.boxFor(BackgroundTimer::class.java)
    )

    override fun onCreate(owner: LifecycleOwner) {
        // A newly created screen has nothing stale to recreate.
        stopTimeMs = 0
    }

    override fun onStart(owner: LifecycleOwner) {
        val stoppedAtMs = stopTimeMs
        stopTimeMs = 0
        if (stoppedAtMs != 0L && GlobalServices.nowInMs - stoppedAtMs >= RECREATE_AFTER_BACKGROUND_MS) {
            activity.recreate()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        stopTimeMs = GlobalServices.nowInMs
    }

    companion object {
        const val RECREATE_AFTER_BACKGROUND_MS = 30 * 60 * 1000L
    }
}
