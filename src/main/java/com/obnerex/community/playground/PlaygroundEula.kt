/*
 * Mutable data class holding a playground EULA version, whether it was accepted, and an id that
 * defaults to 0L.
 */
package com.obnerex.community.playground

data class PlaygroundEula(
    var version: Int,
    var hasAccepted: Boolean,
    var id: Long = 0L
)
