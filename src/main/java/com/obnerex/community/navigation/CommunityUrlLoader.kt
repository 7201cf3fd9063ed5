/*
 * Drives page loads through a small state machine. loadUrl and openRecord route their target
 * through frontDoorIfNeeded and wrap it in a LoadRequest, and load waits on that request under a
 * timeout while starting and ending marker timers. Load-request handling and marker calls are
 * delegated to the constructor's handler and marker scope. state moves from NeverLoaded or
 * NotLoaded to Loading, then to the awaited state, or back to NotLoaded on failure; reset returns
 * it to NeverLoaded.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.plusAssign
import com.obnerex.community.marker.start
import java.net.URI
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class CommunityUrlLoader(
    val location: URI?,
    private val frontDoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val webViewUrlLoader: WebViewUrlLoader,
    private val callback: UrlLoaderCallback,
    private val awaitLoadedTimeoutMs: Long = SPLASH_TIMING.cumulativeTimeoutMs,
    internal val requestHandler: LoadRequestHandler =
        CommunityLoadRequestHandler(webViewUrlLoader, callback)
) : UrlLoader,
    LoadRequestHandler by requestHandler,
    MarkerScope<GlobalMarker> by markerScope {

    private var state: UrlLoaderState = UrlLoaderState.NeverLoaded

    override suspend fun loadUrl(url: URI?): UrlLoaderState {
        when (url) {
            // With no url, the stored location is loaded only if nothing has loaded yet or the
            // last try failed. A null location sets NotLoaded without loading.
            null -> when (location) {
                null -> state = UrlLoaderState.NotLoaded
                else -> when (state) {
                    UrlLoaderState.NeverLoaded,
                    UrlLoaderState.NotLoaded -> load(LoadRequest.PageUrl(frontDoorManager.frontDoorIfNeeded(location)))
                    else -> { }
                }
            }
            else -> load(frontDoorManager.frontDoorIfNeeded(url).let(LoadRequest::PageUrl))
        }
        return state
    }

    override suspend fun openRecord(pageRef: String, startPage: URI) = load(
        LoadRequest.PageRef(
            pageRef,
            frontDoorManager.frontDoorIfNeeded(startPage)
        )
    )

    private suspend fun load(request: LoadRequest): UrlLoaderState {
        // A second load while one is pending is refused with a warning and returns Loading.
        if (state == UrlLoaderState.Loading) {
            markWarn(GlobalMarker.UrlLoaderAlreadyLoading)
            return state
        }
        try {
            mark(GlobalMarker.UrlLoaderLoading) { this += request.fields }
            start(GlobalMarker.WebAppLoaded)
            start(GlobalMarker.CommunityLoad)
            callback.reset()
            state = UrlLoaderState.Loading
            // Either timeout exception yields false, so the load ends as failed without
            // rethrowing. For example, a request still pending after awaitLoadedTimeoutMs leaves
            // state NotLoaded.
            val loaded = withTimeout(awaitLoadedTimeoutMs) { request.awaitLoadedState() }
            state = loaded
            mark(GlobalMarker.UrlLoaderComplete)
            // The try yields true here, and the also after the catches passes that value to
            // endLoad. The rethrowing branch never reaches that also.
            true
        } catch (e: TimeoutException) {
            false
        } catch (e: TimeoutCancellationException) {
            false
        } catch (e: Throwable) {
            // A cancelled or failed wait ends the load as failed too, and is then rethrown.
            withContext(NonCancellable) { endLoad(success = false) }
            throw e
        }.also { success -> endLoad(success) }
        return state
    }

    private suspend fun endLoad(success: Boolean) {
        if (!success) {
            markError(GlobalMarker.UrlLoaderLoading)
            state = UrlLoaderState.NotLoaded
        }
        // Both timers end on success and on any failure alike, so every start in load is paired.
        end(GlobalMarker.WebAppLoaded)
        end(GlobalMarker.CommunityLoad)
    }

    override suspend fun reset() {
        mark(GlobalMarker.UrlLoaderReset)
        // NeverLoaded lets a later loadUrl(null) load location again.
        state = UrlLoaderState.NeverLoaded
        callback.reset()
    }
}
