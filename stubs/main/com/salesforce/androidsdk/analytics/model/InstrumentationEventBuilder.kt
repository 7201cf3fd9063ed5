// Stand-in for the mobile SDK's instrumentation event builder: collects an event's fields and
// times; every setter returns the builder.
package com.salesforce.androidsdk.analytics.model

import android.content.Context
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import java.util.UUID
import org.json.JSONObject

class InstrumentationEventBuilder private constructor() {
    private var startTime = 0L
    private var endTime = 0L
    private var name: String? = null
    private var attributes: JSONObject? = null
    private var sessionId: String? = null
    private var page: JSONObject? = null
    private var schemaType: InstrumentationEvent.SchemaType? = null
    private var eventType: InstrumentationEvent.EventType? = null
    private var errorType: InstrumentationEvent.ErrorType? = null

    private fun startTime(ms: Long) = apply { startTime = ms }
    private fun endTime(ms: Long) = apply { endTime = ms }
    fun startNow() = startTime(System.currentTimeMillis())
    fun endNow() = endTime(System.currentTimeMillis())
    fun startAndEndNow() = System.currentTimeMillis().let { startTime(it).endTime(it) }
    fun name(name: String) = apply { this.name = name }
    /** Replaces the attributes set before. */
    fun attributes(attributes: JSONObject) = apply { this.attributes = attributes }
    fun sessionId(sessionId: String) = apply { this.sessionId = sessionId }
    fun page(page: JSONObject) = apply { this.page = page }
    fun schemaType(schemaType: InstrumentationEvent.SchemaType) = apply { this.schemaType = schemaType }
    fun eventType(eventType: InstrumentationEvent.EventType) = apply { this.eventType = eventType }
    fun errorType(errorType: InstrumentationEvent.ErrorType) = apply { this.errorType = errorType }

    /** Throws when no name was set; an event never started starts now. */
    fun buildEvent(): InstrumentationEvent = InstrumentationEvent(
        UUID.randomUUID().toString(),
        if (startTime == 0L) System.currentTimeMillis() else startTime,
        endTime,
        checkNotNull(name) { "An instrumentation event needs a name" },
        attributes,
        sessionId,
        page,
        schemaType,
        eventType,
        errorType,
    )

    companion object {
        /** The built event is stored by the caller, through the analytics manager's event store. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(analyticsManager: AnalyticsManager, context: Context) = InstrumentationEventBuilder()
    }
}
