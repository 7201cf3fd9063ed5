/*
 * Decides how link text should be opened. resolve first turns the text into an absolute URL, and
 * text that cannot be resolved comes back as External holding the original text. A resolved URL is
 * tested against the within-app, in-app browser and external browser pattern lists in that order,
 * so the first list that matches wins. If no list matches, an allow-listed subdomain or a URL that
 * the current community URL contains opens within the app, and any other URL opens in the in-app
 * browser.
 */
package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.contains
import com.obnerex.community.uri.AbsoluteUrlResult.AbsoluteUrl
import com.obnerex.community.uri.AbsoluteUrlResult.AbsoluteUrl.Companion.absoluteUrl
import com.obnerex.community.uri.AbsoluteUrlResult.NotResolvable
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

import java.net.URI

import kotlinx.coroutines.flow.StateFlow

class ManagedUrlManagerImpl(
    private val facade: AndroidFacade3 = GlobalServices.facade,
    private val managedUrlSource: ManagedUrlSource = GlobalServices.managedUrlSource,
    private val currentCommunityUrl: StateFlow<URI?> = GlobalServices.currentCommunityUrl
) : ManagedUrlManager {
    override fun resolve(text: String): UrlLocation.Managed {
        val result: AbsoluteUrlResult = text.absoluteUrl(currentCommunityUrl)
        return when (result) {
            NotResolvable -> UrlLocation.Managed.External(text)
            is AbsoluteUrl -> {
                // Read once, so all three list checks use the same snapshot of patterns.
                val current = managedUrlSource.current
                when {
                    current.withinApp.contains(result) -> UrlLocation.Managed.WithinApp(result)
                    current.inAppBrowser.contains(
                        result
                    ) -> UrlLocation.Managed.InAppBrowser(result)
                    current.externalBrowser.contains(
                        result
                    ) -> UrlLocation.Managed.ExternalBrowser(result)
                    // Checked only after no pattern list matches, so an explicit list entry takes
                    // precedence over the subdomain allow list.
                    isAllowedSubdomain(result) -> UrlLocation.Managed.WithinApp(result)
                    else -> {
                        if (isWithinApp(result)) {
                            UrlLocation.Managed.WithinApp(result)
                        } else {
                            UrlLocation.Managed.InAppBrowser(result)
                        }
                    }
                }
            }
        }
    }

    override fun isWithinApp(url: URI): Boolean = currentCommunityUrl.contains(url)

    private fun isWithinApp(absoluteUrl: AbsoluteUrl): Boolean = isWithinApp(absoluteUrl.value)

    private fun isAllowedSubdomain(absoluteUrl: AbsoluteUrl): Boolean =
        absoluteUrl.value.checkAllowListSubdomain(facade.features.allowListSubdomains?.patterns)

    private fun Collection<ManagedUrlPattern>.contains(absoluteUrl: AbsoluteUrl): Boolean {
        return any { it.contains(absoluteUrl) }
    }

    private fun ManagedUrlPattern.contains(
        absoluteUrl: AbsoluteUrl,
    ): Boolean {
        // Both branches compare with a trailing slash, so a pattern matches only whole path
        // segments: the pattern path "/article" becomes "/article/", which matches "/article/foo/"
        // but not "/articles/".
        return when (this) {
            is ManagedUrlPattern.RelativeUrlPattern ->
                absoluteUrl.value.pathWithoutCommunityPrefix().startsWith(
                    path.withTrailingSlash()
                )
            is ManagedUrlPattern.AbsoluteUrlPattern ->
                absoluteUrl.value.toString().withTrailingSlash().startsWith(
                    url.toString().withTrailingSlash()
                )
        }
    }

    /**
     * The greedy regex drops everything up to the last "/s/", so "/c/s/article/x" becomes
     * "/article/x/".
     */
    private fun URI.pathWithoutCommunityPrefix(): String = path.replace("^.*/s/".toRegex(), "/").withTrailingSlash()

    private fun String.withTrailingSlash(): String = trim().removeSuffix("/") + "/"
}
