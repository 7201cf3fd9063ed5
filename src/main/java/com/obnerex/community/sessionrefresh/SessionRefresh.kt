package com.obnerex.community.sessionrefresh

/**
 * Starts a session refresh; whoever runs it reports the end through [callback].
 */
fun interface StartSessionRefreshDelegate {
    fun onStartSessionRefresh(callback: CompleteSessionRefreshCallback)
}

/**
 * Told when a refresh started through onStartSessionRefresh has ended.
 */
interface CompleteSessionRefreshCallback {
    suspend fun onCompleteSessionRefresh()
}

/**
 * A reason to refresh the session even when no refresh is forced.
 */
fun interface RefreshTrigger {
    fun shouldRefresh(): Boolean
}
