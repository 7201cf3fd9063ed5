package com.obnerex.community.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import com.obnerex.community.activity.startFeedbackActivity
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Takes requests of the web app for native actions: `_NativeBridge.postMessage(json)` with an
 * "action" and its arguments, e.g. `{"action": "downloadFile", "id": "069...", "fieldType": "..."}`.
 */
class BridgeJsInterface(
    private val logger: Logger,
    private val nativeDownloadManager: NativeDownloadManager,
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
) : JsInterface, MarkerScope<GlobalMarker> by markerScope {

    /**
     * The web app calls the bridge by this name, so it must stay in step with the page's script.
     */
    override val jsName: String = "_NativeBridge"

    // Called on a JavaScript bridge thread; the work runs in the scope.
    @JavascriptInterface
    fun postMessage(message: String?) {
        // A null message, or one that is not a JSON object, gives a null json. The action is then
        // null and ends in the unsupported branch.
        val json = message?.let { runCatching { JSONObject(it) }.getOrNull() }
        when (val action = json?.optString("action")) {
            ACTION_DOWNLOAD_FILE -> scope.launch {
                try {
                    // A missing "id" makes getString throw, and a missing "fieldType" becomes an
                    // empty string. Any failure is logged here and never thrown back to the page.
                    nativeDownloadManager.enqueue(SfdcId(json.getString("id")), json.optString("fieldType"))
                } catch (t: Throwable) {
                    logger.e("Could not download the file", t)
                }
            }
            // The scope is the community screen, which opens the feedback screen.
            ACTION_FEEDBACK -> (scope as Activity).startFeedbackActivity()
            else -> scope.launch {
                markWarn(GlobalMarker.BridgeUnsupportedAction) { setAttributes("action" to action) }
            }
        }
    }

    companion object {
        private const val ACTION_DOWNLOAD_FILE = "downloadFile"
        private const val ACTION_FEEDBACK = "feedback"
    }
}
