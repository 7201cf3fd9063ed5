package com.obnerex.community.ailtn

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.interfaces.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the stored instrumentation events to the web app, which uploads them. Each payload gets a
 * transaction id; the web app reports that id back once the upload is done, and the events of that
 * payload are then deleted from the store. Events of a failed upload stay stored and go with the
 * next payload.
 */
class AiltnSendLogsHandler(
    private val logger: Logger,
    private val activity: CommunitiesWebviewActivity,
    private val eventStoreManager: CommunityEventStoreManager
) {
    companion object {
        /** The web app's function that takes a payload `{txnId, events}`. */
        internal const val RECEIVER = "window.receiveAILTNPayload"
    }

    /** Event ids of each payload sent and not yet reported back, by transaction id. */
    private val inFlight = ConcurrentHashMap<String, List<String>>()

    fun sendEventPayload() {
        activity.launch {
            val sending = inFlight.values.flatten().toSet()
            val events = withContext(Dispatchers.IO) { eventStoreManager.fetchAllEvents() }
                .filter { it.eventId !in sending }
            if (events.isEmpty()) {
                logger.i("No AILTN events to send")
                return@launch
            }
            val txnId = UUID.randomUUID().toString()
            inFlight[txnId] = events.map { it.eventId }
            val payload = JSONObject()
                .put("txnId", txnId)
                .put("events", JSONArray(events.map { it.toJson() }))
            activity.nativeNavigationManager.getWebView()
                .evaluateJavascript("$RECEIVER && $RECEIVER($payload)", null)
            logger.i("Sent ${events.size} AILTN events (txnId $txnId)")
        }
    }

    /**
     * [txnId] is the id of the uploaded payload, or null when an upload failed: then every payload
     * still out is given up, so its events are sent again.
     */
    fun handlePayloadResponse(txnId: String?) {
        if (txnId == null) {
            inFlight.clear()
            return
        }
        val eventIds = inFlight.remove(txnId)
        if (eventIds == null) {
            logger.w("Unknown AILTN transaction: $txnId")
            return
        }
        activity.launch(Dispatchers.IO) { eventStoreManager.deleteEvents(eventIds) }
    }
}
