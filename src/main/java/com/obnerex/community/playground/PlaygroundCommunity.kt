package com.obnerex.community.playground

import java.net.URI

/**
 * The community chosen in the playground, or [Uninitialized] while none has been chosen.
 */
sealed class PlaygroundCommunity

/**
 * This is the only variant [PlaygroundData] stores. [Uninitialized] is never written.
 */
data class ValidCommunity(
    val communityUrl: URI,
    val loginUrl: URI,
    val label: String,
) : PlaygroundCommunity()

object Uninitialized : PlaygroundCommunity()
