package com.obnerex.community.webview

import android.content.Context
import android.view.View
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.cordova.engine.SystemWebView

/**
 * A view that can carry a loading overlay; [wrapInLoadingView] sets it.
 */
interface LoadingView {
    var loadingIndicator: View?
}

/**
 * The web view the community is shown in.
 */
class CommunityWebView(context: Context) : SystemWebView(context), LoadingView {

    override var loadingIndicator: View? = null

    /**
     * Read after the asset load, because the view may be destroyed while the script is read off
     * the main thread.
     */
    private var destroyed = false

    fun isDestroyed(): Boolean = destroyed

    override fun destroy() {
        destroyed = true
        super.destroy()
    }

    /**
     * Runs the script of [file], a path in the app's assets, in the current page.
     */
    suspend fun evaluateJavaScript(file: File) {
        val source = withContext(Dispatchers.IO) {
            // The path is an asset path, relative to the assets folder, not a file on disk; the
            // read blocks, so it runs on IO.
            context.assets.open(file.path).bufferedReader().use { it.readText() }
        }
        withContext(Dispatchers.Main) {
            if (!destroyed) evaluateJavascript(source, null)
        }
    }
}
