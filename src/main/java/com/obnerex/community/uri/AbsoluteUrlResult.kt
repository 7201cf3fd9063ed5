package com.obnerex.community.uri

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

import kotlinx.coroutines.flow.StateFlow

/**
 * The result of converting text to an absolute URL: either an [AbsoluteUrl] or
 * [NotResolvable] when no absolute http(s) URL could be built from it.
 */
sealed class AbsoluteUrlResult {
    /**
     * Instances come only from absoluteUrl; the CharSequence view delegates to the URI's string
     * form.
     */
    data class AbsoluteUrl private constructor(val value: URI) : AbsoluteUrlResult(),
        CharSequence by value.toString() {

        /**
         * Given an input, converts it to an absolute URL
         */
        companion object {
            fun String.absoluteUrl(currentCommunityUrl: StateFlow<URI?>): AbsoluteUrlResult {
                // Text starting with "/" is a path on the current community; with no community URL,
                // or when it does not parse as a path, it is NotResolvable.
                return if (startsWith("/")) {
                    currentCommunityUrl.value?.let {
                        try {
                            AbsoluteUrl(it.appendPath(this))
                        } catch (se: URISyntaxException) {
                            null
                        }
                    } ?: NotResolvable
                } else {
                    try {
                        val uri = URI(this)
                        when (uri.scheme?.lowercase(Locale.US)) {
                            null, "", "https", "http" -> {
                                // Scheme-less text such as "a/b" parses but is not absolute, so it
                                // is NotResolvable.
                                if (uri.scheme.isNullOrEmpty()) {
                                    null
                                } else {
                                    AbsoluteUrl(uri)
                                }
                            }
                            else -> null
                        } ?: NotResolvable
                    } catch (se: MalformedURLException) {
                        NotResolvable
                    } catch (se: URISyntaxException) {
                        // Unparsable text gives NotResolvable instead of throwing.
                        NotResolvable
                    }
                }
            }

            // Appends the path, query and fragment of pathEtc to this URI's scheme, authority and path
            private fun URI.appendPath(pathEtc: String): URI {
                if (pathEtc.isNotEmpty()) {
                    val other = URI(pathEtc)
                    return URI(
                        scheme,
                        authority,
                        path + other.path,
                        other.query,
                        other.fragment
                    ).normalize()
                }
                return this
            }
        }
    }

    object NotResolvable : AbsoluteUrlResult()
}
