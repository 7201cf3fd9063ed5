/*
 * Refreshes the session only for a logged-in user, and only when forced or when any trigger asks.
 * The delegate starts in a child coroutine with this object as its callback. Its call to
 * onCompleteSessionRefresh refreshes the user manager and completes the deferred that
 * refreshIfNeeded awaits. Each step is recorded through the delegated MarkerScope.
 */
package com.obnerex.community.sessionrefresh

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.sdk.AuthState
import com.obnerex.community.sdk.UserManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SessionRefreshManager(
    private val startSessionRefreshDelegate: StartSessionRefreshDelegate,
    private val triggers: List<RefreshTrigger>,
    private val userManager: UserManager,
    private val markerScope: MarkerScope<GlobalMarker>,
) : CompleteSessionRefreshCallback, MarkerScope<GlobalMarker> by markerScope  {
    private var isComplete = CompletableDeferred<Boolean>()

    suspend fun refreshIfNeeded(shouldForce: Boolean = false): Boolean {
        // The user is not logged in, so there is no session to refresh
        if (userManager.authState != AuthState.IsLoggedIn) {
            mark(GlobalMarker.SessionRefreshNotNeeded)
            return false
        }

        // any stops at the first trigger that answers true; with no triggers and no force, nothing
        // runs.
        if (shouldForce.not() && triggers.any { it.shouldRefresh() }.not()) {
            mark(GlobalMarker.SessionRefreshNotNeeded)
            return false
        }

        // coroutineScope returns only after the launched delegate job also ends, yielding true
        // from the awaited deferred.
        return coroutineScope {
            mark(GlobalMarker.SessionRefreshStarted)
            launch {
                mark(GlobalMarker.StartSessionRefresh)
                startSessionRefreshDelegate.onStartSessionRefresh(this@SessionRefreshManager)
            }
            // Suspends until onCompleteSessionRefresh completes the deferred
            isComplete.await()
        }
    }

    override suspend fun onCompleteSessionRefresh() {
        userManager.refresh()
        isComplete.complete(true)
        mark(GlobalMarker.SessionRefreshCompleted)
        // Reset so the next refresh waits on a fresh deferred
        isComplete = CompletableDeferred()
    }
}
