/*
 * Models an end result: either not started, or one carrying its instrumentation event.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent

sealed class End {
    object NotStarted: End()
    data class Marker(internal val event: InstrumentationEvent): End()
}
