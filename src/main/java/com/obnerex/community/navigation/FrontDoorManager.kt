package com.obnerex.community.navigation

import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import java.net.URI
import java.net.URLEncoder

/**
 * Sends a logged-in user's page loads through the site's front door, which starts a web session
 * from the user's access token and then redirects to the page.
 */
class FrontDoorManager(private val userManager: UserManager) {

    fun frontDoorIfNeeded(url: URI): URI {
        // Without a logged-in user or an access token the URL is used as is.
        val user = userManager.user as? User.LoggedIn ?: return url
        val token = user.restClient.authToken ?: return url
        val path = url.rawPath.orEmpty()
        // A front door URL is not wrapped a second time.
        if (path.endsWith(FRONT_DOOR_PATH)) return url
        // The site's own path comes before its pages' "/s/", e.g. "/help" of "/help/s/topic".
        val sitePath = path.substringBefore("/s/").removeSuffix("/s").removeSuffix("/")
        // The return target keeps the raw, still-encoded query and fragment; an empty target
        // becomes "/".
        val target = path + (url.rawQuery?.let { "?$it" } ?: "") + (url.rawFragment?.let { "#$it" } ?: "")
        // E.g. path "/help/s/topic" with query "a=1" gives
        // "/help/secur/frontdoor.jsp?sid=<token>&retURL=%2Fhelp%2Fs%2Ftopic%3Fa%3D1" on the same
        // scheme and authority.
        return URI(
            "${url.scheme}://${url.rawAuthority}$sitePath$FRONT_DOOR_PATH" +
                "?sid=${encode(token)}&retURL=${encode(target.ifEmpty { "/" })}"
        )
    }

    /**
     * Form encoding: a space becomes "+", and "/", "?", "#" and "&" are escaped.
     */
    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private companion object {
        const val FRONT_DOOR_PATH = "/secur/frontdoor.jsp"
    }
}
