/*
 * Keeps a navigation JSON payload in an ObjectBox box of NativeNavigation entries. Private helpers
 * store, overwrite and read the first entry's payload when it passes isValid, and the public
 * function empties the box and then sets a marker.
 */
package com.obnerex.community.navigation

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.objectbox.putIfNotNull
import io.objectbox.Box
import io.objectbox.BoxStore

/**
 * Returns the given json unchanged, whether or not it was stored.
 */
private fun Box<NativeNavigation>.insertIfValid(json: String?): String? =
    if (json.isValid) put(NativeNavigation(json!!)).run { json } else json

private fun Box<NativeNavigation>.updateIfValid(json: String?) {
    if (json.isValid) {
        putIfNotNull(query().build().findFirst()?.apply { payloadJson = json!! })
    }
}

private fun Box<NativeNavigation>.findJson() = query().build().findFirst()?.payloadJson

suspend fun clearNativeNavigationCache(
    boxStore: BoxStore = GlobalServices.boxStore,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) {
    // The marker is set only after removeAll returns, so a throwing removal skips it.
    boxStore.boxFor(NativeNavigation::class.java).removeAll()
    markerScope.mark(GlobalMarker.NativeNavigationCacheCleared)
}
