package com.obnerex.community.webview

import android.webkit.JavascriptInterface
import com.obnerex.community.interfaces.JsInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Lets native code await an answer from page scripts: [await] hands the script an id, and the page
 * answers with `_NativePromise.resolve(id, value)` or `_NativePromise.reject(id, error)`.
 */
class PromiseJsInterface : JsInterface {

    override val jsName: String = "_NativePromise"

    private val pending = ConcurrentHashMap<String, CompletableDeferred<String?>>()

    /**
     * [start] runs the script that will answer for the given id; a rejection throws.
     */
    suspend fun await(start: suspend (id: String) -> Unit): String? {
        val id = UUID.randomUUID().toString()
        // Registered before start runs, so an answer given while start is still running is not
        // lost.
        val deferred = CompletableDeferred<String?>().also { pending[id] = it }
        return try {
            start(id)
            deferred.await()
        } finally {
            // Removed on every exit, including cancellation, so later answers for this id do
            // nothing.
            pending.remove(id)
        }
    }

    @JavascriptInterface
    fun resolve(id: String, value: String?) {
        // Called on the JavaScript bridge's thread, hence the concurrent map. An unknown or
        // finished id does nothing.
        pending[id]?.complete(value)
    }

    @JavascriptInterface
    fun reject(id: String, error: String?) {
        pending[id]?.completeExceptionally(IllegalStateException(error ?: "Rejected"))
    }
}
