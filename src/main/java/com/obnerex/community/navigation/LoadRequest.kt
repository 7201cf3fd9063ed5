package com.obnerex.community.navigation

import java.net.URI

/**
 * What the community web view is asked to show.
 */
sealed class LoadRequest {

    /** The marker attributes of this request; the URL's query (it may hold a session) is hidden. */
    abstract val fields: Map<String, Any?>

    data class PageUrl(val url: URI) : LoadRequest() {
        // A getter, so the fields are worked out on every read.
        override val fields: Map<String, Any?> get() = mapOf("url" to url.withoutQuery())
    }

    /**
     * The page reference [pageRef] (JSON), opened by the web app once [startPage] has loaded.
     */
    data class PageRef(val pageRef: String, val startPage: URI) : LoadRequest() {
        override val fields: Map<String, Any?>
            get() = mapOf("url" to startPage.withoutQuery(), "pageRef" to pageRef)
    }
}

/**
 * A blank query counts as none and the URI is kept whole. Otherwise only scheme, authority and
 * path remain, with the fragment dropped as well.
 */
private fun URI.withoutQuery(): String =
    if (rawQuery.isNullOrBlank()) toString() else "${URI(scheme, authority, path, null, null)} (query hidden)"

/**
 * Carries out load requests.
 */
interface LoadRequestHandler {
    /**
     * Loads this request and suspends until the web app has bootstrapped.
     */
    suspend fun LoadRequest.awaitLoadedState(): UrlLoaderState
}

class CommunityLoadRequestHandler(
    private val webViewUrlLoader: WebViewUrlLoader,
    private val callback: UrlLoaderCallback
) : LoadRequestHandler {

    override suspend fun LoadRequest.awaitLoadedState(): UrlLoaderState {
        when (this) {
            is LoadRequest.PageUrl -> webViewUrlLoader.loadUrl(url)
            is LoadRequest.PageRef -> {
                // The start page is loaded first; the page reference follows only once its scripts
                // are ready.
                webViewUrlLoader.loadUrl(startPage)
                // The page can take the page reference only once its scripts run.
                callback.awaitJSReady()
                webViewUrlLoader.openPageRef(pageRef)
            }
        }
        // Both kinds of request wait for the web app's bootstrap before reporting Loaded.
        return UrlLoaderState.Loaded(callback.awaitBootstrapped())
    }
}
