package com.obnerex.community.app

import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.Future
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Shows this text as a toast of the application; [duration] is Toast.LENGTH_SHORT or LENGTH_LONG.
 */
@JvmName("toastText")
suspend fun String.toast(duration: Int) = toast(this, duration)

suspend fun toast(text: String, duration: Int) = withContext(Dispatchers.Main) {
    Toast.makeText(GlobalServices.application, text, duration).show()
}

/**
 * Shows [text] in a snackbar anchored to [view] for [ms] milliseconds.
 */
suspend fun snack(text: String, view: View, ms: Int) = withContext(Dispatchers.Main) {
    Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).setDuration(ms).show()
}

/**
 * Waits for [future] on an IO thread, so the calling thread is not blocked; cancelling the caller
 * interrupts the wait.
 */
suspend fun <T> await(future: Future<T>): T = runInterruptible(Dispatchers.IO) { future.get() }

/**
 * The delay before retry [attempt] (counted from 0): [startMs] doubled per attempt, capped at
 * [maxMs].
 */
fun exponentialBackoff(attempt: Long, startMs: Long, maxMs: Long): Long =
    (startMs * 2.0.pow(attempt.toDouble())).coerceAtMost(maxMs.toDouble()).toLong()
