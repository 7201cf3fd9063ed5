// Stand-in for the mobile SDK's file logger: appends log lines to one file (dropping the oldest
// half when it grows past MAX_BYTES) and hands them over, deleting them, when read.
package com.salesforce.androidsdk.analytics.logger

import java.io.File

class FileLogger internal constructor(private val file: File) {

    @Synchronized
    fun addLogLine(line: String) {
        file.parentFile?.mkdirs()
        file.appendText(line.trimEnd('\n') + "\n")
        if (file.length() > MAX_BYTES) {
            val lines = file.readLines()
            file.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
        }
    }

    /** The lines logged so far, oldest first, or null when there are none. */
    @Synchronized
    fun readAndRemoveFileAsList(): List<String>? {
        if (!file.exists()) return null
        return file.readLines().also { file.delete() }.ifEmpty { null }
    }

    private companion object {
        const val MAX_BYTES = 512 * 1024L
    }
}
