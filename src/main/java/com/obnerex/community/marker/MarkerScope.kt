package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices

/**
 * Gives the marker functions (mark, start, end, ...) the manager that holds the started markers.
 */
interface MarkerScope<M : Enum<M>> {
    val markerManager: MarkerManager<M>
}

/**
 * The app's one scope of [GlobalMarker]s, held by GlobalServices. The companion stands for that
 * same scope, so a class can write `MarkerScope<GlobalMarker> by GlobalMarkerScope`.
 */
class GlobalMarkerScope : MarkerScope<GlobalMarker> {
    /**
     * lazy defers the user manager lookup until the manager first reads it, so creating this scope
     * does not need it yet.
     */
    override val markerManager: MarkerManager<GlobalMarker> =
        MarkerManager(GlobalServices.application, lazy { GlobalUserManagerProvider() })

    companion object : MarkerScope<GlobalMarker> {
        // A getter, so it always follows the scope GlobalServices holds at the time of access.
        override val markerManager: MarkerManager<GlobalMarker>
            get() = GlobalServices.markerScope.markerManager
    }
}
