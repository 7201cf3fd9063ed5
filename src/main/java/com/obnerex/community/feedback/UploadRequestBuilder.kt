/*
 * Builds an upload request that pairs a synthetic managed error report with an attachment holding
 * the unified local logs, both stamped with the same UUID and timestamp.
 */
package com.obnerex.community.feedback

import android.os.Process
import androidx.core.os.ConfigurationCompat
import java.util.UUID

suspend fun buildUploadRequest(uploader: AppCenterLogUploader, uniqueId: UUID): UploadRequest {
    val attributes = uploader.deviceAttributes
    // Uses the first locale of the app's current configuration.
    val locale = ConfigurationCompat.getLocales(uploader.application.resources.configuration)[0]
    val device = UploadRequest.Device("9.5", "9050000", attributes.osName, attributes.osVersion, attributes.deviceModel, locale)

    val currentTime = System.currentTimeMillis()
    // The reference time is the current wall-clock time minus the CPU time this process has used
    // so far.
    val currentTimeReference = currentTime - Process.getElapsedCpuTime()
    val errorReport = UploadRequest.ManagedError(currentTime, currentTimeReference, uniqueId, uploader.application.packageName, device, uniqueId, UploadRequest.ManagedError.ErrorException("UploadLogByFeedback"))

    // Maximum number of bytes of log text kept, taken from the end of the logs
    val logDataByteLimit = 7_000_000
    val errorAttachment = UploadRequest.ErrorAttachment(currentTime, uniqueId, uploader.localLogConsumer.consumeUnified(logDataByteLimit), device)

    return UploadRequest(errorReport, errorAttachment)
}
