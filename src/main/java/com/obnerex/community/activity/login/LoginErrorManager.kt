package com.obnerex.community.activity.login

import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Watches the pages the login screen opens. After a login page starts loading, its first web page
 * (http or https) must be on the community's own host; if it is elsewhere, the community did not
 * load its login and an error is emitted.
 */
class LoginErrorManager(private val currentCommunityUrl: StateFlow<URI>) {

    sealed class ErrorState {
        data class LeftCommunity(val url: String, val communityHost: String?) : ErrorState()
    }

    private val errors = MutableSharedFlow<ErrorState>(extraBufferCapacity = 16)

    private var isFirstPage = true

    fun onError(): Flow<ErrorState> = errors

    /**
     * A new login page is loading: its first page is checked again.
     */
    fun onReset() {
        isFirstPage = true
    }

    fun onLoadUrl(url: String?) {
        val uri = url?.let { runCatching { URI(it) }.getOrNull() } ?: return
        // Other schemes (the OAuth callback, tel:, ...) are not pages of a site.
        if (uri.scheme?.lowercase() !in listOf("http", "https") || !isFirstPage) return
        isFirstPage = false
        val communityHost = currentCommunityUrl.value.host
        if (!uri.host.equals(communityHost, ignoreCase = true)) {
            errors.tryEmit(ErrorState.LeftCommunity(uri.toString(), communityHost))
        }
    }
}
