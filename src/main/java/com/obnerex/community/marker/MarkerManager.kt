/*
 * Records timed instrumentation events for markers that are enum constants. MarkerManager keeps a
 * map of open builders keyed by marker and creates builders configured for each marker type. The
 * MarkerScope extensions build on it. start stores a builder stamped with a start time. end,
 * endWarn, endError and tryEnd look that builder up, stamp the end time and error type, and hand
 * it to the private end. The private end builds the event, stores it and logs it on
 * Dispatchers.IO. The mark variants create a builder that starts and ends at once and skip the map
 * entirely.
 */
package com.obnerex.community.marker

import android.app.Application
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds at most one open builder per marker value, and setting a marker again replaces its earlier
 * builder.
 */
class MarkerManager<M: Enum<M>>(
    private val application: Application,
    private val lazyUserManager: Lazy<UserManager>
) {

    private val markers = mutableMapOf<M, InstrumentationEventBuilder>()

    /**
     * The user manager is resolved on every call rather than at construction, so the current
     * user's analytics manager is read only when an event is created or stored.
     */
    internal fun retrieveAnalyticsManager(): AnalyticsManager =
        lazyUserManager.value.user.analyticsManager.analyticsManager

    internal fun remove(marker: M) {
        markers.remove(marker)
    }

    internal fun contains(marker: M): Boolean = markers.contains(marker)

    internal fun set(marker: M, eventBuilder: InstrumentationEventBuilder) {
        markers[marker] = eventBuilder
    }

    internal operator fun get(marker: M): InstrumentationEventBuilder? = markers[marker]

    /**
     * wrapper to create instrumentation event with correct attributes.
     */
    internal fun createEvent(metadata: Metadata): InstrumentationEventBuilder {
        // Only Interaction events get a page. Performance events leave the page unset.
        return when (metadata.markerType) {
            MarkerType.Performance -> InstrumentationEventBuilder
                .getInstance(retrieveAnalyticsManager(), application)
                .schemaType(InstrumentationEvent.SchemaType.LightningPerformance)
                .eventType(InstrumentationEvent.EventType.user)
            MarkerType.Interaction -> InstrumentationEventBuilder
                .getInstance(retrieveAnalyticsManager(), application)
                .schemaType(InstrumentationEvent.SchemaType.LightningInteraction)
                .eventType(InstrumentationEvent.EventType.user)
                .page(emptyPage)
        }
    }
}

/**
 * A single JSONObject shared by every Interaction event. Its entity, entityType and attributes
 * keys are explicit JSON nulls rather than absent, and context is "native".
 */
private val emptyPage = JSONObject().apply {
    put("entity", JSONObject.NULL)
    put("entityType", JSONObject.NULL)
    put("context", "native")
    put("attributes", JSONObject.NULL)
}

suspend fun <M> MarkerScope<M>.mark(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End.Marker
        where M : Enum<M>, M : Metadata =
    markErrorType(marker, InstrumentationEvent.ErrorType.info, block)

suspend fun <M> MarkerScope<M>.markWarn(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End.Marker
        where M : Enum<M>, M : Metadata =
    markErrorType(marker, InstrumentationEvent.ErrorType.warn, block)

suspend fun <M> MarkerScope<M>.markError(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End.Marker
        where M : Enum<M>, M : Metadata =
    markErrorType(marker, InstrumentationEvent.ErrorType.error, block)

/**
 * Maps isSuccess true to info and false to error.
 */
suspend fun <M> MarkerScope<M>.mark(
    marker: M,
    isSuccess: Boolean,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End.Marker
        where M : Enum<M>, M : Metadata =
    markErrorType(
        marker,
        if (isSuccess) InstrumentationEvent.ErrorType.info else InstrumentationEvent.ErrorType.error,
        block,
    )

// Records a marker that starts and ends at the same moment.
private suspend fun <M> MarkerScope<M>.markErrorType(
    marker: M,
    errorType: InstrumentationEvent.ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?,
): End.Marker
        where M : Enum<M>, M : Metadata {
    // The block runs after the defaults are set, so it can override the name, times or error type.
    val builder = markerManager.createEvent(marker).apply {
        name(marker.eventName)
        startAndEndNow()
        errorType(errorType)
        block?.invoke(this)
    }
    // The marker is never added to the map here, so isStarted does not become true because of a
    // mark call.
    return end(builder)
}

fun <M> MarkerScope<M>.isStarted(marker: M): Boolean
        where M : Enum<M>, M : Metadata =
    markerManager.contains(marker)

fun <M> MarkerScope<M>.start(
    marker: M,
    mode: StartMode = StartMode.Always,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
) where M : Enum<M>, M : Metadata {
    // With StartMode.Always, an open builder is replaced, and the start time is reset. With any
    // other mode, the marker is started only if it is not already open.
    if (!markerManager.contains(marker) || mode == StartMode.Always) {
        val builder = markerManager.createEvent(marker).apply {
            name(marker.eventName)
            startNow()
            block?.invoke(this)
        }
        markerManager.set(marker, builder)
    }
}

suspend fun <M> MarkerScope<M>.tryEnd(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit),
): End
        where M : Enum<M>, M : Metadata {
    // Returns NotStarted without running the block when the marker is not open.
    val builder = markerManager.get(marker) ?: return End.NotStarted
    builder.apply {
        try {
            // info is set before the block so the block can change it. If the block throws, the
            // exception is swallowed, the error type becomes error, and endNow still runs.
            errorType(InstrumentationEvent.ErrorType.info)
            block.invoke(this)
        } catch (t: Throwable) {
            // block threw, end anyway
            errorType(InstrumentationEvent.ErrorType.error)
        }
        endNow()
    }
    return end(builder)
}

suspend fun <M> MarkerScope<M>.end(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End
        where M : Enum<M>, M : Metadata =
    endErrorType(marker, InstrumentationEvent.ErrorType.info, block)

suspend fun <M> MarkerScope<M>.endWarn(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End
        where M : Enum<M>, M : Metadata =
    endErrorType(marker, InstrumentationEvent.ErrorType.warn, block)

suspend fun <M> MarkerScope<M>.endError(
    marker: M,
    block: (InstrumentationEventBuilder.() -> Unit)? = null,
): End
        where M : Enum<M>, M : Metadata =
    endErrorType(marker, InstrumentationEvent.ErrorType.error, block)

private suspend fun <M> MarkerScope<M>.endErrorType(
    marker: M,
    errorType: InstrumentationEvent.ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?,
): End
        where M : Enum<M>, M : Metadata {
    val builder = markerManager.get(marker) ?: return End.NotStarted
    // The end time is stamped before the block runs, so the block can still override the error
    // type or add attributes. The entry is removed before the suspending end, so a second end
    // returns NotStarted.
    builder.endNow()
    builder.errorType(errorType)
    block?.invoke(builder)
    markerManager.remove(marker)
    return end(builder)
}

// Builds the event, stores it and logs it off the main thread.
private suspend fun <M> MarkerScope<M>.end(eventBuilder: InstrumentationEventBuilder): End.Marker
        where M : Enum<M>, M : Metadata =
    withContext(Dispatchers.IO) {
        // The session ID is taken at end time, not start time.
        eventBuilder.sessionId(GlobalServices.sessionManager.currentSessionId).buildEvent().let {
            markerManager.retrieveAnalyticsManager().eventStoreManager.storeEvent(it)
            logEvent(it)
            End.Marker(it)
        }
    }

private fun logEvent(event: InstrumentationEvent) {
    val logger = GlobalServices.logger
    // A zero duration prints nothing. For example, 250 prints as "+250ms".
    val duration = if (event.duration == 0L) "" else "+${event.duration}ms"
    val attributes = event.attributes
    // The attributes JSON is parsed with Jackson into a Map only for its toString form. For
    // example, {"a":1} with duration 250 logs "name{a=1} +250ms", with no space after the name.
    val message = if (attributes != null && attributes.length() > 0) {
        val map = ObjectMapper().registerKotlinModule()
            .readValue(attributes.toString(), object : TypeReference<Map<Any, Any>>() {})
        "${event.name}$map $duration"
    } else {
        "${event.name} $duration"
    }
    when (event.errorType) {
        InstrumentationEvent.ErrorType.info -> logger.i("OKAY $message")
        InstrumentationEvent.ErrorType.warn -> logger.w("WARN $message")
        InstrumentationEvent.ErrorType.error -> logger.e("FAIL $message")
        // An event with no error type is logged as a warning with a "????" prefix.
        null -> logger.w("???? $message")
    }
}

// Enum constants annotated with @Legacy get a "(Legacy) " prefix.
private val <T : Enum<T>> Enum<T>.eventName: String
    get() {
        // Uses reflection over the public fields of the enum's declaring class and matches this
        // constant by name.
        val isLegacy = declaringJavaClass.fields.any { field ->
            field.isAnnotationPresent(Legacy::class.java)
                    && field.isEnumConstant
                    && field.name == name
        }
        return if (isLegacy) "(Legacy) $name" else name
    }
