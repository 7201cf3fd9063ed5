package com.obnerex.community.deeplink

import android.content.Intent
import java.net.URI

/**
 * Turns intents and record ids into deep links, and tracks when the community reaches the page of
 * an in-app link.
 */
interface DeepLinkManager {
    /**
     * The deep link that [intent] carries: a page reference extra, or a view action with a URL;
     * null for any other intent.
     */
    fun parse(intent: Intent): DeepLink?

    /**
     * A link to the community's page of the record [sourceId].
     */
    fun create(sourceId: String, source: Source): DeepLink

    /**
     * Carries [pageRef] as it is; unlike [create], no URL is resolved.
     */
    fun createPageRef(pageRef: String, source: Source): DeepLink

    /**
     * Tells which page of the community the web view is opening.
     */
    suspend fun reportCommunityLocation(url: URI)
}
