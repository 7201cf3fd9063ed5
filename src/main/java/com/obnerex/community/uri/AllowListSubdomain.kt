package com.obnerex.community.uri

import java.net.URI
import java.util.Locale

/**
 * True when this URL's host is allowed by one of [patterns]: "*.example.com" allows every
 * subdomain of example.com (and example.com itself), any other pattern only its own host. Hosts
 * compare ignoring case; null patterns allow nothing.
 */
fun URI.checkAllowListSubdomain(patterns: List<String>?): Boolean {
    // A URI with no host, such as a mailto: link, is never allowed.
    val host = host?.lowercase(Locale.US) ?: return false
    return patterns.orEmpty().any {
        val pattern = it.trim().lowercase(Locale.US)
        if (pattern.startsWith("*.")) {
            // For "*.example.com", substring(1) is ".example.com", so "a.example.com" matches but
            // "badexample.com" does not; substring(2) matches the bare host.
            host.endsWith(pattern.substring(1)) || host == pattern.substring(2)
        } else {
            host == pattern
        }
    }
}
