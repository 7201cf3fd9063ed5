package com.mobilecommunities.facade.extensions

import com.salesforce.obnerex.facade.dsl.v3.facade.features.Server
import java.net.URI

/** The "/s" segment that community pages sit under, and everything after it. */
private val communityPages = "/s(/.*)?$".toRegex()

/**
 * The login URL of a community URL: the site's base, without "/s/..." and without query or
 * fragment, e.g. "https://h/site/s/topic" gives "https://h/site".
 */
val URI.toLogin: URI
    get() = URI(scheme, authority, path.orEmpty().replace(communityPages, "").removeSuffix("/"), null, null)

/**
 * The community URL of a login URL: the site's base with "/s/" appended, e.g. "https://h/site"
 * gives "https://h/site/s/". A URL that already points at community pages is returned as it is.
 */
val URI.toCommunity: URI
    get() = if (communityPages.containsMatchIn(path.orEmpty())) {
        this
    } else {
        URI(scheme, authority, path.orEmpty().removeSuffix("/") + "/s/", null, null)
    }

fun Server.getLoginUrl(): URI = url.toLogin
