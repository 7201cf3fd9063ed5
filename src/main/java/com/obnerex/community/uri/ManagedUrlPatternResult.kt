package com.obnerex.community.uri

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * A URL management entry read as a pattern: a [ManagedUrlPattern] or [NotAPattern].
 */
sealed class ManagedUrlPatternResult {

    sealed class ManagedUrlPattern : ManagedUrlPatternResult() {

        /**
         * A path under the community's "/s/", e.g. "/topic".
         */
        data class RelativeUrlPattern(val path: String) : ManagedUrlPattern()

        /**
         * An http(s) URL whose path ends with "/", so it matches itself and what lies below it.
         */
        data class AbsoluteUrlPattern(val url: URI) : ManagedUrlPattern()

        companion object {
            /**
             * Text starting with "/" is a relative pattern; an http(s) URL with a host is an
             * absolute one (query and fragment dropped); anything else is NotAPattern.
             */
            fun managedUrlPattern(text: String): ManagedUrlPatternResult {
                val trimmed = text.trim()
                return try {
                    val uri = URI(trimmed)
                    when {
                        // "//host/x" has an authority, so only paths with no host count as
                        // relative. The query is dropped here too: "/topic?x=1" gives "/topic".
                        trimmed.startsWith("/") && uri.authority == null -> RelativeUrlPattern(uri.path)
                        uri.scheme?.lowercase(Locale.US) in setOf("http", "https") && !uri.host.isNullOrEmpty() ->
                            AbsoluteUrlPattern(
                                URI(uri.scheme, uri.authority, uri.path.orEmpty().removeSuffix("/") + "/", null, null)
                            )
                        else -> NotAPattern
                    }
                } catch (e: URISyntaxException) {
                    // Text that URI cannot parse, e.g. with spaces inside, is not a pattern.
                    NotAPattern
                }
            }
        }
    }

    object NotAPattern : ManagedUrlPatternResult()
}
