package com.obnerex.community.sdk

import java.net.URI
import kotlinx.coroutines.flow.StateFlow

/**
 * True when [url] is on the current community: same host and port, and a path at or below the
 * community's path ("/site/s/" holds "/site/s/topic" but not "/site/sx"). False while no community
 * URL is known.
 */
fun StateFlow<URI?>.contains(url: URI): Boolean {
    val community = value ?: return false
    // Both paths get exactly one trailing slash, so "/site/s" matches itself. A null path counts
    // as "". Ports compare as given, so an explicit :443 differs from none (-1).
    return community.host.equals(url.host, ignoreCase = true) &&
        community.port == url.port &&
        url.path.orEmpty().removeSuffix("/").plus("/").startsWith(community.path.orEmpty().removeSuffix("/") + "/")
}
