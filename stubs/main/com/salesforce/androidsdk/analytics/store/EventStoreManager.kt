// Stand-in for the mobile SDK's event store: instrumentation events kept as one JSON file each
// until they are uploaded and deleted.
package com.salesforce.androidsdk.analytics.store

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import java.io.File
import org.json.JSONObject

class EventStoreManager internal constructor(private val dir: File) {

    @Synchronized
    fun storeEvent(event: InstrumentationEvent) {
        dir.mkdirs()
        File(dir, "${event.eventId}.json").writeText(event.toJson().toString())
    }

    /** Every stored event, oldest first; unreadable files are skipped. */
    @Synchronized
    fun fetchAllEvents(): List<InstrumentationEvent> =
        (dir.listFiles { file -> file.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { InstrumentationEvent.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedBy { it.startTime }

    @Synchronized
    fun deleteEvents(eventIds: Collection<String>) {
        eventIds.forEach { File(dir, "$it.json").delete() }
    }
}
