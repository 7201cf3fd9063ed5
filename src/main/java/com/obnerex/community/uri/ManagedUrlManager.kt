package com.obnerex.community.uri

import java.net.URI

/**
 * Decides where a URL opens: within the app, in the in-app browser or in the external browser.
 */
interface ManagedUrlManager {
    /**
     * Gets the raw text, even text that does not parse as a URI.
     */
    fun resolve(text: String): UrlLocation.Managed

    fun isWithinApp(url: URI): Boolean
}
