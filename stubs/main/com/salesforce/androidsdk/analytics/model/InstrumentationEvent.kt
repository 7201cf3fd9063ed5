// Stand-in for the mobile SDK's instrumentation event: one timed, named analytics event.
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

class InstrumentationEvent internal constructor(
    val eventId: String,
    val startTime: Long,
    val endTime: Long,
    val name: String,
    val attributes: JSONObject?,
    val sessionId: String?,
    val page: JSONObject?,
    val schemaType: SchemaType?,
    val eventType: EventType?,
    val errorType: ErrorType?,
) {
    enum class ErrorType { info, warn, error }

    /**
     * The SDK's enum also has LightningPageView and LightningError, which this stub lacks.
     */
    enum class SchemaType { LightningInteraction, LightningPerformance }

    /**
     * The SDK's enum also has error and crud, which this stub lacks.
     */
    enum class EventType { user, system }

    /** Milliseconds from start to end; 0 when the event has no end. */
    val duration: Long get() = if (endTime == 0L) 0L else endTime - startTime

    fun toJson(): JSONObject = JSONObject()
        .put("eventId", eventId)
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("name", name)
        .put("attributes", attributes)
        .put("sessionId", sessionId)
        .put("page", page)
        .put("schemaType", schemaType?.name)
        .put("eventType", eventType?.name)
        .put("errorType", errorType?.name)

    companion object {
        internal fun fromJson(json: JSONObject) = InstrumentationEvent(
            json.getString("eventId"),
            json.getLong("startTime"),
            json.getLong("endTime"),
            json.getString("name"),
            json.optJSONObject("attributes"),
            json.optString("sessionId").ifEmpty { null },
            json.optJSONObject("page"),
            json.optString("schemaType").ifEmpty { null }?.let { SchemaType.valueOf(it) },
            json.optString("eventType").ifEmpty { null }?.let { EventType.valueOf(it) },
            json.optString("errorType").ifEmpty { null }?.let { ErrorType.valueOf(it) },
        )
    }
}
