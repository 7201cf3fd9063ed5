package com.obnerex.community.navigation

import java.net.URI

/**
 * Loads the community into its web view.
 */
interface UrlLoader {
    /**
     * Loads [url]; with null, the community's own location, unless it has loaded already.
     */
    suspend fun loadUrl(url: URI?): UrlLoaderState

    /**
     * Loads [startPage] and then opens the page reference [pageRef] (JSON) on it.
     */
    suspend fun openRecord(pageRef: String, startPage: URI): UrlLoaderState

    suspend fun reset()
}

/**
 * How far a load of the community has come. Only [Loaded] carries data: the native navigation the
 * web app reported once it bootstrapped.
 */
sealed class UrlLoaderState {
    object NeverLoaded : UrlLoaderState()
    object NotLoaded : UrlLoaderState()
    object Loading : UrlLoaderState()

    /**
     * The web app has bootstrapped and reported its native navigation (JSON, null when it has
     * none).
     */
    data class Loaded(val nativeNavigationJson: String?) : UrlLoaderState()
}

/**
 * What the loaded web app reports back.
 */
interface UrlLoaderCallback {
    /** Forgets what the web app reported, before a new load. */
    suspend fun reset()

    /** Suspends until the web app has bootstrapped; gives its native navigation JSON. */
    suspend fun awaitBootstrapped(): String?

    /** Suspends until the web app's scripts run. */
    suspend fun awaitJSReady()
}
