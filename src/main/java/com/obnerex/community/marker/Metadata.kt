package com.obnerex.community.marker

/**
 * What a marker enum tells about each of its members.
 */
interface Metadata {
    /**
     * Decides whether a member's events are Performance or Interaction events.
     */
    val markerType: MarkerType
}

/**
 * Performance markers are LightningPerformance events; Interaction markers are
 * LightningInteraction events with a page.
 */
enum class MarkerType {
    Performance,
    Interaction
}

/**
 * Marks a marker enum member whose events are named with a "(Legacy) " prefix.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Legacy

/**
 * How starting a marker treats one that is already running.
 */
enum class StartMode {
    /** Starts the marker again even when it is already started. */
    Always,
    /** Keeps an already started marker (and its start time). */
    IfNotStarted
}
