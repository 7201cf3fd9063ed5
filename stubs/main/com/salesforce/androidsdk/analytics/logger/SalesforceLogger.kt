// Stand-in for the mobile SDK's logger registry: one logger per component, each keeping its log
// lines in a file under the app's files dir until they are read.
package com.salesforce.androidsdk.analytics.logger

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SalesforceLogger private constructor(val fileLogger: FileLogger) {

    /** From quietest to most verbose. */
    enum class Level { OFF, ERROR, WARN, INFO, DEBUG, VERBOSE }

    companion object {
        private val loggers = ConcurrentHashMap<String, SalesforceLogger>()

        /** The components that have a logger in this process. */
        fun getComponents(): Set<String>? = loggers.keys.toSet()

        fun getLogger(component: String, context: Context): SalesforceLogger? = loggers.getOrPut(component) {
            SalesforceLogger(FileLogger(File(context.filesDir, "sdk_logs/$component.log")))
        }
    }
}
