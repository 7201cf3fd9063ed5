package com.obnerex.community.view

import android.view.View
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the view is clicked once; the click listener is removed again after that click or
 * on cancellation.
 */
suspend fun View.awaitClick(): Unit = suspendCancellableCoroutine { continuation ->
    setOnClickListener {
        // Removed before resuming, so a quick second click cannot resume the continuation twice,
        // which would throw.
        setOnClickListener(null)
        continuation.resume(Unit)
    }
    continuation.invokeOnCancellation { setOnClickListener(null) }
}
