/*
 * Turns intents and record ids into deep links, and follows a link that opens within the app until
 * the web view reaches its page. parse sorts an intent's URL through the managed URL manager and
 * stores a within-app link as pending. reportCommunityLocation compares each page the community
 * opens with that pending link and, on a match, clears it and records one AppDeepLink marker. The
 * URL manager is only obtained on first use.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.setDeepLink
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.uri.ManagedUrlManager
import java.net.URI

/**
 * Intent extra that carries the link's Source; parse falls back to Source.Unknown when it is
 * absent.
 */
const val DEEP_LINK_SOURCE_EXTRA_KEY = "deepLinkSource"

class DeepLinkManagerImpl(
    lazyManagedUrlManager: Lazy<ManagedUrlManager> = lazy { GlobalServices.managedUrlManager },
    markerScope: MarkerScope<GlobalMarker> = GlobalMarkerScope
) : DeepLinkManager, MarkerScope<GlobalMarker> by markerScope {

    private val managedUrlManager by lazyManagedUrlManager

    /**
     * The last deep link to a page within the app that was parsed and that the community has not
     * reached yet.
     */
    @Volatile
    private var pending: DeepLink.Location? = null

    override fun parse(intent: Intent): DeepLink? {
        val source = intent.getParcelableExtra<Source>(DEEP_LINK_SOURCE_EXTRA_KEY) ?: Source.Unknown
        // A page reference extra takes precedence over the intent's action and URL, and a page
        // reference never becomes pending.
        intent.getStringExtra(PAGE_REFERENCE_EXTRA_KEY)?.let { pageRef ->
            return DeepLink.PageRef(pageRef, source)
        }
        if (intent.action != Intent.ACTION_VIEW) return null
        val url = intent.dataString ?: return null
        return DeepLink.Location(managedUrlManager.resolve(url), source).also {
            // Only within-app locations become pending; a newer one replaces an older one that has
            // not been reached yet.
            if (it.location is UrlLocation.Managed.WithinApp) pending = it
        }
    }

    /**
     * The record's page of the community, "detail/<id>" under the current community URL.
     */
    override fun create(sourceId: String, source: Source): DeepLink =
        DeepLink.Location(managedUrlManager.resolve("/detail/$sourceId"), source)

    override fun createPageRef(pageRef: String, source: Source): DeepLink = DeepLink.PageRef(pageRef, source)

    /**
     * Records the AppDeepLink interaction once the community reaches the page of the pending
     * deep link.
     */
    override suspend fun reportCommunityLocation(url: URI) {
        val deepLink = pending ?: return
        // The cast holds because parse stores only within-app locations in pending.
        val target = (deepLink.location as UrlLocation.Managed.WithinApp).managedUrl.value
        if (target.samePage(url)) {
            // Cleared before marking, so later reports of the same page record nothing more.
            pending = null
            mark(GlobalMarker.AppDeepLink) { setDeepLink(deepLink, this@DeepLinkManagerImpl) }
        }
    }

    private fun URI.samePage(other: URI): Boolean =
        host.equals(other.host, ignoreCase = true) &&
            path.orEmpty().trimEnd('/') == other.path.orEmpty().trimEnd('/')
}
