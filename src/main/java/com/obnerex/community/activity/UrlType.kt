/*
 * Chooses how a URL is converted for a field. attrIdx matches the urlType attribute value read by
 * UrlTextInputLayout.
 */
package com.obnerex.community.activity

import com.mobilecommunities.facade.extensions.toCommunity
import com.mobilecommunities.facade.extensions.toLogin
import java.net.URI

internal enum class UrlType(internal val attrIdx: Int) {
    Any(0), Community(1), Login(2);

    fun convert(url: URI) = when (this) {
        Any -> url
        Community -> url.toCommunity
        Login -> url.toLogin
    }
}
