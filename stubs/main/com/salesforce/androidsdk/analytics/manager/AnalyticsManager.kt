// Stand-in for the mobile SDK's analytics manager: the event store of one user (or of the guest).
package com.salesforce.androidsdk.analytics.manager

import com.salesforce.androidsdk.analytics.store.EventStoreManager
import java.io.File

class AnalyticsManager internal constructor(storeDir: File) {
    val eventStoreManager = EventStoreManager(storeDir)
}
