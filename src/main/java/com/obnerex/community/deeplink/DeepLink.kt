package com.obnerex.community.deeplink

import com.obnerex.community.uri.UrlLocation

/**
 * Where the app is asked to go, and what asked it ([source]).
 */
sealed class DeepLink {
    /**
     * Every kind of link carries its source, so the source can be read without matching on the
     * kind.
     */
    abstract val source: Source

    /**
     * A URL, already sorted by where it opens.
     */
    data class Location(val location: UrlLocation.Managed, override val source: Source) : DeepLink()

    /**
     * A page reference (JSON) that the community page navigates to.
     */
    data class PageRef(val pageRef: String, override val source: Source) : DeepLink()
}
