/*
 * Turns the app's URL management config into pattern lists for three destinations: within the app,
 * the in-app browser and the external browser. Each configured entry is parsed, and entries that
 * are not patterns are dropped. A missing config or a missing list gives an empty list. The
 * mutable source starts from that config and lets [current] be replaced later.
 */
package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern
import com.obnerex.community.uri.ManagedUrlPatternResult.NotAPattern
import com.salesforce.obnerex.facade.dsl.v3.facade.features.AllowListSubdomains
import com.salesforce.obnerex.facade.dsl.v3.facade.features.UrlManagement

/**
 * Gives the URL patterns in force.
 */
interface ManagedUrlSource {
    val current: ManagedUrlPatterns
}

/**
 * Starts with the patterns of the app's config; [current] may be replaced later.
 */
class MutableManagedUrlSourceImpl(
    urlManagement: UrlManagement? = GlobalServices.facade.features.urlManagement,
) : ManagedUrlSource {
    override var current: ManagedUrlPatterns = urlManagement.managedUrlPatterns
}

/**
 * A null receiver still yields a value, with all three lists empty.
 */
val UrlManagement?.managedUrlPatterns: ManagedUrlPatterns
    get() = ManagedUrlPatterns(
        withinApp = this?.withinApp?.asPatterns().orEmpty(),
        inAppBrowser = this?.inAppBrowser?.asPatterns().orEmpty(),
        externalBrowser = this?.externalBrowser?.asPatterns().orEmpty()
    )

private fun AllowListSubdomains.asPatterns(): List<ManagedUrlPattern> = mapNotNull { pattern ->
    when (val result = ManagedUrlPattern.managedUrlPattern(pattern)) {
        is ManagedUrlPattern -> result
        // An entry that fails to parse is skipped instead of failing the whole list.
        NotAPattern -> null
    }
}
