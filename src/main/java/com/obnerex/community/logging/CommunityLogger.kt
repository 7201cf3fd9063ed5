/*
 * Logs through the Salesforce hybrid logger under one tag, and prefixes each message with the
 * simple name of the calling class. Creating an instance sets the hybrid logger and Cordova log
 * levels to INFO. The error and warning overloads that take an exception redact both the message
 * and the rendered stack trace before logging it.
 */
package com.obnerex.community.logging

import android.util.Log
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sfdcid.GdprRedactor
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.androidsdk.phonegap.util.SalesforceHybridLogger
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.apache.cordova.LOG

class CommunityLogger(private val lazySdkManager: Lazy<CommunitySDKManager>) : Logger {

    /**
     * Built once and used by every path that redacts, so its settings apply to messages and stack
     * traces alike.
     */
    private val redactor = GdprRedactor.builder()
            .nonRedactedLength(4)
            .anchorNonRedacted(GdprRedactor.Anchor.END)
            .redactUserIdsOnly(true)
            .build()

    init {
        setMobileSdkLogLevel()
        setCordovaLogLevel()
    }

    companion object {
        private const val TAG = "CommunityApp"
    }

    private fun setMobileSdkLogLevel() {
        SalesforceHybridLogger.setLogLevel(SalesforceLogger.Level.INFO)
    }

    private fun setCordovaLogLevel() {
        LOG.setLogLevel(Log.INFO)
    }

    /**
     * Index 2 skips this method and the logging method that called it, so it must be called
     * directly from e, w or i. For example, com.example.FeedView$load$1 becomes FeedView, and any
     * failure falls back to a placeholder.
     */
    private fun callerClassName(): String {
        return try {
            val trace = Throwable().stackTrace
            if (trace.size >= 3) {
                trace[2].className
                        .substringAfterLast('.')
                        .substringBefore('$')
            } else {
                "[Unknown source]"
            }
        } catch (_: Throwable) {
            "[Unknown source]"
        }
    }

    override fun e(message: String) {
        SalesforceHybridLogger.e(TAG, "${callerClassName()}: $message")
    }

    override fun e(message: String, exception: Throwable) {
        SalesforceHybridLogger.e(TAG, "${callerClassName()}: ${redactor.redactAll(message)}\n${redactException(exception)}")
    }

    override fun w(message: String) {
        SalesforceHybridLogger.w(TAG, "${callerClassName()}: $message")
    }

    override fun w(message: String, exception: Throwable) {
        SalesforceHybridLogger.w(TAG, "${callerClassName()}: ${redactor.redactAll(message)}\n${redactException(exception)}")
    }

    override fun i(message: String) {
        SalesforceHybridLogger.i(TAG, "${callerClassName()}: $message")
    }

    override fun i(message: String, exception: Throwable) {
        // Passes the throwable itself to the hybrid logger, without running the message or the
        // trace through the redactor.
        SalesforceHybridLogger.i(TAG, "${callerClassName()}: $message", exception)
    }

    private fun redactException(t: Throwable): String {
        // Renders the full stack trace, causes included, into memory so the redactor can scan it
        // as one string.
        val stream = ByteArrayOutputStream()
        t.printStackTrace(PrintStream(stream))
        return stream.toString().let {
            redactor.redactAll(it)
        }
    }
}
