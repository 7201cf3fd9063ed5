package com.obnerex.community.feedback

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import com.obnerex.community.R
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.setAppCenterDiagnosticId
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.sdk.UserManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crash logging and user feedback: the user's text goes to an app of their choice (e.g. email),
 * the device's logs go to the crash-report service, and the diagnostic id links the two.
 */
class FeedbackManager(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val userManager: UserManager,
    private val logger: Logger,
    private val appCenterLogUploader: AppCenterLogUploader,
    private val localLogConsumer: LocalLogConsumer,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Sets up log upload from the facade's crash settings and writes uncaught exceptions to the
     * log before the app dies, so they go with the next upload.
     */
    suspend fun registerForCrashes() {
        val crashes = facade.features.crashes
        val appSecret = crashes.appSecret
        // A URL that does not parse counts as missing instead of throwing.
        val uploadUrl = crashes.uploadUrl?.let { runCatching { URI(it) }.getOrNull() }
        // With either setting missing, nothing is registered: uploadLogs then returns null and no
        // crash handler is installed.
        if (appSecret.isNullOrBlank() || uploadUrl == null) {
            markWarn(GlobalMarker.FeedbackRegisteredAppCenter) { setErrorReason("Crash upload is not configured") }
            return
        }
        appCenterLogUploader.register(application, localLogConsumer, appSecret, uploadUrl)

        // Each call wraps whatever handler is current, so calling this twice would log each crash
        // twice.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { logger.e("Uncaught exception in thread ${thread.name}", throwable) }
            previous?.uncaughtException(thread, throwable)
        }
        mark(GlobalMarker.FeedbackRegisteredAppCenter)
    }

    /**
     * Uploads the device's logs; returns their diagnostic id, or null when they were not uploaded.
     */
    suspend fun uploadLogs(): UUID? {
        if (!appCenterLogUploader.isRegistered) return null
        // A fresh id per upload; the same id goes into the marker and into the feedback text.
        val id = UUID.randomUUID()
        // Any failure, including the "Not registered" check or a network error, becomes false, so
        // feedback can still be sent, just without an id.
        val isSuccess = try {
            appCenterLogUploader.uploadLogs(id)
        } catch (t: Throwable) {
            logger.e("Could not upload logs", t)
            false
        }
        // The id is recorded even when the upload failed.
        mark(GlobalMarker.FeedBackUploadedAppCenterLogs, isSuccess) { setAppCenterDiagnosticId(id) }
        return id.takeIf { isSuccess }
    }

    /**
     * Uploads the logs, then lets the user send [text] (with the diagnostic id, if any) through an
     * app of their choice. Returns whether such an app was opened.
     */
    suspend fun sendFeedback(activity: Activity, subject: String, text: String): Boolean {
        // The upload comes first because its id goes into the body; without one the body is only
        // the user's text.
        val diagnosticId = uploadLogs()
        val body = buildString {
            append(text)
            diagnosticId?.let { append("\n\n").append(activity.getString(R.string.feedback_diagnostic_id, it.toString())) }
        }
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${facade.public.name}: $subject")
            .putExtra(Intent.EXTRA_TEXT, body)
        // startActivity runs on the main thread; ActivityNotFoundException means no app could take
        // the chooser intent.
        return withContext(Dispatchers.Main) {
            try {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_send_with)))
                mark(GlobalMarker.FeedbackOpenedExternalApp)
                true
            } catch (e: ActivityNotFoundException) {
                markError(GlobalMarker.FeedbackOpenedExternalApp) { setErrorReason(e) }
                false
            }
        }
    }
}
