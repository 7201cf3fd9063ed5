package com.obnerex.community.webview

import android.webkit.WebResourceRequest
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Passes on every request the community web view makes. The web view asks from its own threads and
 * does not wait: when collectors fall behind, the oldest requests are dropped.
 */
class RequestInterceptor {

    private val mutableRequests = MutableSharedFlow<WebResourceRequest>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val requests: SharedFlow<WebResourceRequest> = mutableRequests

    fun intercept(request: WebResourceRequest) {
        // Never suspends: DROP_OLDEST lets the buffer always take the request, and with no
        // collectors it is simply discarded.
        mutableRequests.tryEmit(request)
    }
}
