/*
 * Each function returns a block that sets only the error reason on an instrumentation event. The
 * fixed-text ones describe a missing or failed step, and the throwable ones hand the exception
 * itself to setErrorReason. Nothing is recorded until a caller applies the block to a builder.
 */
package com.obnerex.community.push

import com.obnerex.community.marker.setErrorReason
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/*
 * The reasons recorded with the warnings of ThumbnailBitmapLoader.
 */

internal fun notificationMissingWarning(): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason("The push has no notification id")
}

internal fun notificationFetchFailedWarning(): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason("The notification request was not successful")
}

internal fun notificationErrorWarning(throwable: Throwable): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason(throwable)
}

internal fun missingImageUrlWarning(): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason("The notification has no usable image URL")
}

internal fun imageLoadErrorWarning(throwable: Throwable): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason(throwable)
}

/**
 * The rejected URL is appended verbatim, so the reason holds whatever text failed to parse.
 */
internal fun urlNormalizeErrorWarning(url: String): InstrumentationEventBuilder.() -> Unit = {
    setErrorReason("The image URL is not a valid URI: $url")
}
