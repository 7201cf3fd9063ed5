package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Where the community URL of an IsCommunitySelected marker came from.
 */
enum class IsCommunitySelectedUrlSource {
    LoadedFromStore
}

/**
 * Why a session refresh ran; recorded by [setCause].
 */
enum class SessionRefreshCause

/**
 * The attributes set so far on each builder, so that later calls add to them.
 */
private val builderAttributes: MutableMap<InstrumentationEventBuilder, JSONObject> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * Adds the pairs to the event's attributes (a null value is recorded as JSON null); a key set
 * again keeps the last value.
 */
fun InstrumentationEventBuilder.setAttributes(vararg pairs: Pair<String, Any?>) {
    // The synchronized map allows calls from several threads; weak keys drop an entry once its
    // builder is unreachable.
    val json = builderAttributes.getOrPut(this) { JSONObject() }
    for ((key, value) in pairs) {
        json.put(key, value ?: JSONObject.NULL)
    }
    // The whole accumulated object is passed each time, so earlier attributes stay on the event.
    attributes(json)
}

operator fun InstrumentationEventBuilder.plusAssign(fields: Map<String, Any?>) {
    // Same rules as setAttributes: a key already set takes the map's value.
    setAttributes(*fields.toList().toTypedArray())
}
