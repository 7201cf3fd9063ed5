// Stand-in for the mobile SDK's hybrid logger: writes to logcat and, once the SDK manager is built,
// to the "SalesforceHybrid" component's log file.
package com.salesforce.androidsdk.phonegap.util

import android.util.Log
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger.Level
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SalesforceHybridLogger {
    private const val COMPONENT = "SalesforceHybrid"

    @Volatile
    private var logLevel = Level.INFO

    /** Messages more verbose than [level] are dropped. */
    fun setLogLevel(level: Level) {
        logLevel = level
    }

    fun e(tag: String, message: String) = log(Level.ERROR, tag, message, null)

    fun w(tag: String, message: String) = log(Level.WARN, tag, message, null)

    fun i(tag: String, message: String) = log(Level.INFO, tag, message, null)

    fun i(tag: String, message: String, e: Throwable) = log(Level.INFO, tag, message, e)

    private fun log(level: Level, tag: String, message: String, e: Throwable?) {
        if (level > logLevel) return
        val text = if (e == null) message else "$message\n${Log.getStackTraceString(e)}"
        val priority = when (level) {
            Level.ERROR -> Log.ERROR
            Level.WARN -> Log.WARN
            else -> Log.INFO
        }
        Log.println(priority, tag, text)
        SalesforceSDKManager.instance?.let { sdk ->
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            SalesforceLogger.getLogger(COMPONENT, sdk.appContext)?.fileLogger?.addLogLine("$time $level/$tag: $text")
        }
    }
}
