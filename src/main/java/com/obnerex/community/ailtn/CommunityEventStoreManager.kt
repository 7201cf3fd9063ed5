package com.obnerex.community.ailtn

import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent

/**
 * Reads and deletes the instrumentation events stored for the current user (guest or logged in).
 */
class CommunityEventStoreManager(
    private val logger: Logger,
    private val userManager: UserManager
) {
    private val eventStoreManager
        get() = userManager.user.analyticsManager.analyticsManager.eventStoreManager

    fun fetchAllEvents(): List<InstrumentationEvent> =
        try {
            eventStoreManager.fetchAllEvents()
        } catch (t: Throwable) {
            logger.e("Could not read the stored events", t)
            emptyList()
        }

    fun deleteEvents(eventIds: Collection<String>) {
        try {
            eventStoreManager.deleteEvents(eventIds)
        } catch (t: Throwable) {
            logger.e("Could not delete ${eventIds.size} stored events", t)
        }
    }
}
