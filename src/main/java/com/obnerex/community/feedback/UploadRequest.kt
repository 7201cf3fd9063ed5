/*
 * Builds the JSON body of a log upload. A ManagedError and an ErrorAttachment each carry a Device
 * and serialize themselves through their own toJson, and UploadRequest.toJson puts both into one
 * "logs" array. Every timestamp goes through isoDate, so the body holds UTC text rather than raw
 * milliseconds. The attachment refers to its error only through errorId, so it should be given the
 * error's id for the two to be linked.
 */
package com.obnerex.community.feedback

import android.os.Process
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A log upload: a handled ("managed") error that stands for the report, and the log text attached
 * to it. [toJson] gives the body that is posted, `{"logs": [error, attachment]}`.
 */
class UploadRequest(val managedError: ManagedError, val errorAttachment: ErrorAttachment) {

    /**
     * The same device description is written into both the error and the attachment.
     */
    class Device(
        val appVersion: String,
        val appBuild: String,
        val osName: String,
        val osVersion: String,
        val model: String,
        val locale: Locale?
    ) {
        /**
         * A null locale falls back to the default locale at the moment of serialization.
         * timeZoneOffset is the current offset in minutes, recomputed on each call: UTC+2 gives
         * 7_200_000 / 60_000 = 120.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("appVersion", appVersion)
            .put("appBuild", appBuild)
            .put("osName", osName)
            .put("osVersion", osVersion)
            .put("model", model)
            .put("locale", (locale ?: Locale.getDefault()).toString())
            .put("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
    }

    /**
     * [timestamp] and [appLaunchTimestamp] are in ms since 1970; [sessionId] groups the logs of
     * one report.
     */
    class ManagedError(
        val timestamp: Long,
        val appLaunchTimestamp: Long,
        val id: UUID,
        val processName: String,
        val device: Device,
        val sessionId: UUID,
        val exception: ErrorException
    ) {
        /**
         * Only a type name is kept; toJson writes it as {"type": type}.
         */
        class ErrorException(val type: String)

        /**
         * fatal is always false here. processId is read from the process that calls toJson; it is
         * not a stored field.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("type", "managedError")
            .put("id", id.toString())
            .put("sid", sessionId.toString())
            .put("timestamp", isoDate(timestamp))
            .put("appLaunchTimestamp", isoDate(appLaunchTimestamp))
            .put("processId", Process.myPid())
            .put("processName", processName)
            .put("fatal", false)
            .put("device", device.toJson())
            .put("exception", JSONObject().put("type", exception.type))
    }

    /**
     * The log text, sent base64-encoded as a text/plain file of the error [errorId].
     */
    class ErrorAttachment(val timestamp: Long, val errorId: UUID, val data: String, val device: Device) {
        /**
         * A new random id is made per instance, so repeated toJson calls on one attachment give
         * the same id, while each new attachment gets a different one.
         */
        val id: UUID = UUID.randomUUID()

        /**
         * The text is encoded from its UTF-8 bytes, and NO_WRAP keeps line breaks out of the
         * base64: "hi" becomes "aGk=".
         */
        fun toJson(): JSONObject = JSONObject()
            .put("type", "errorAttachment")
            .put("id", id.toString())
            .put("errorId", errorId.toString())
            .put("timestamp", isoDate(timestamp))
            .put("contentType", "text/plain")
            .put("fileName", "logs.txt")
            .put("data", Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            .put("device", device.toJson())
    }

    /**
     * The error comes first in the array and the attachment second.
     */
    fun toJson(): JSONObject =
        JSONObject().put("logs", JSONArray().put(managedError.toJson()).put(errorAttachment.toJson()))
}

/**
 * A new formatter is built on each call. The 'Z' is literal text, which matches the output because
 * the zone is set to UTC: 0 gives "1970-01-01T00:00:00.000Z".
 */
private fun isoDate(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(ms))
