package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Matches a URL the community navigates to with a [UrlLocation]: the site's login page asks for a
 * session (FrontDoor), its logout URL for a logout, and anything else is resolved by the
 * [ManagedUrlManager].
 */
class MatchLocationManagerImpl(
    private val managedUrlManager: ManagedUrlManager = GlobalServices.managedUrlManager,
) {
    fun matchLocation(text: String, loginPageUrl: URI?, logoutUrl: URI?): UrlLocation {
        // Text that does not parse still goes to the manager, which takes raw text.
        val url = try {
            URI(text.trim())
        } catch (e: URISyntaxException) {
            null
        }
        // A relative URL has no host, so it never matches the login or logout page. Logout is
        // checked first, so a URL equal to both is a logout.
        return when {
            url == null -> managedUrlManager.resolve(text)
            url.isSamePage(logoutUrl) -> UrlLocation.Logout
            url.isSamePage(loginPageUrl) -> UrlLocation.FrontDoor
            else -> managedUrlManager.resolve(text)
        }
    }

    /**
     * Same host (ignoring case) and same path (ignoring a trailing slash); query and fragment
     * don't count.
     */
    private fun URI.isSamePage(other: URI?): Boolean =
        other != null &&
            host != null &&
            host.lowercase(Locale.US) == other.host?.lowercase(Locale.US) &&
            path.orEmpty().removeSuffix("/") == other.path.orEmpty().removeSuffix("/")
}
