/*
 * Gathers local logs for a feedback upload. It builds a metadata block describing the build and
 * community URL, then reads each SalesforceLogger component's file log on the IO dispatcher.
 * consumeUnified drops the smartsync and smartstore entries and wraps each remaining log in a
 * start header. It then truncates the logs proportionally to the byte limit and concatenates them.
 * Reading removes the log files, so a later call returns only logs written since.
 */
package com.obnerex.community.feedback

import android.app.Application
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.playground.Uninitialized
import com.obnerex.community.playground.ValidCommunity
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class CommunityLocalLogConsumer(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val playgroundManager: PlaygroundManager
) : LocalLogConsumer {

    /**
     * Pairs each component with its logger, skipping components that have none, then reads each
     * file. A null read or any exception drops only that component rather than failing the call,
     * and a null component list yields an empty list.
     */
    private suspend fun consumeLogs(): List<LocalLog> = withContext(Dispatchers.IO) {
        SalesforceLogger.getComponents()?.mapNotNull { component ->
            SalesforceLogger.getLogger(component, application)?.let { logger ->
                component to logger
            }
        }?.mapNotNull { (component, logger) ->
            runCatching { LocalLog(component, logger.fileLogger.readAndRemoveFileAsList()?.joinToString("\n") ?: return@runCatching null) }.getOrNull()
        } ?: listOf()
    }

    /**
     * Playground builds block on the playground manager to fetch the community, while publisher
     * builds use the configured community server URL; a missing build type prints "Unknown".
     */
    private suspend fun metadataLogs(): List<LocalLog> = listOf(LocalLog(
        name = "Metadata",
        data = """
            |Build commit: 491b8cc
            |Build type: ${facade.buildType ?: "Unknown"}
            |Community URL: ${when(val buildType = facade.buildTypeX) {
                is BuildTypeX.Playground -> {
                    when(val community = runBlocking { playgroundManager.getCommunity() }) {
                        is Uninitialized -> "Uninitialized"
                        is ValidCommunity -> community.communityUrl.toString()
                    }
                }
                is BuildTypeX.Publisher -> buildType.communityServer.url.toString()
            }}
            |""".trimMargin()
    ))

    /**
     * Metadata comes before the component logs, in the order they are returned.
     */
    override suspend fun consumeUnified(maxBytesFromEnd: Int?): String = withContext(Dispatchers.IO) {
        buildString {
            (metadataLogs() + consumeLogs())
                .filter {
                    // Ignore components we don't use
                    it.name.lowercase(Locale.US) !in arrayOf("smartsync", "smartstore")
                }
                .map {
                    // Modify the logs into their final, concatenated form
                    LocalLog(it.name, "--- START LOG: ${it.name}\n${it.data}\n")
                }
                // The final string size will now be exactly the sum of all the log data, so we can use the max byte value
                // without needing to compensate for headers or newlines
                .proportionalTruncateFromEnd(maxBytesFromEnd)
                .forEach {
                    // Concatenate all the log data
                    append(it.data)
                }
        }
    }
}
