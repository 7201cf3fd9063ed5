package com.obnerex.community.uri

import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern

/**
 * @property [withinApp] Collection of managed URL patterns that should open within the app.
 *
 * @property [inAppBrowser] Collection of managed URL patterns that should open within the in-app
 * browser.
 *
 * @property [externalBrowser] Collection of managed URL patterns that should open in the external
 * browser.
 */
data class ManagedUrlPatterns(
    val withinApp: Collection<ManagedUrlPattern>,
    val inAppBrowser: Collection<ManagedUrlPattern>,
    val externalBrowser: Collection<ManagedUrlPattern>
)
