package com.obnerex.community.marker

import android.app.Application
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Holds one pending event builder per enum marker; setting a marker again replaces its earlier
 * builder.
 */
class MarkerManager<M: Enum<M>>(
    private val application: Application,
    private val lazyUserManager: Lazy<UserManager>
) {

    private val markers = mutableMapOf<M, InstrumentationEventBuilder>()

    /**
     * Resolves the lazy user manager on each call, so the current user's analytics manager is
     * used.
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
        // Both marker types are tagged as user events; only Interaction also sets a page, using
        // emptyPage.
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
