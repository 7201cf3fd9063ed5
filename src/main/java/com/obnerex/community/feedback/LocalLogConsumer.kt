package com.obnerex.community.feedback

/**
 * A named piece of log text.
 */
data class LocalLog(val name: String, val data: String)

/**
 * Gives away the logs kept on the device; once consumed they are gone from the device.
 */
interface LocalLogConsumer {
    /**
     * All logs as one text, at most [maxBytesFromEnd] UTF-8 bytes (null: no limit).
     */
    suspend fun consumeUnified(maxBytesFromEnd: Int?): String
}

/**
 * Cuts the logs down to [maxBytes] UTF-8 bytes in all (null: no limit). Each log gives up a share
 * in proportion to its size and keeps its end, where the latest lines are.
 */
fun List<LocalLog>.proportionalTruncateFromEnd(maxBytes: Int?): List<LocalLog> {
    val sizes = map { it.data.utf8Size() }
    val total = sizes.sum().toLong()
    // Nothing is cut when there is no limit or the logs already fit.
    if (maxBytes == null || total <= maxBytes) return this
    // Each log keeps size * maxBytes / total bytes, e.g. sizes 300 and 100 with maxBytes 200 keep
    // 150 and 50. The Long product avoids Int overflow; rounding down can leave the sum below
    // maxBytes; a negative limit empties every log.
    return mapIndexed { i, log ->
        LocalLog(log.name, log.data.takeLastBytes((sizes[i].toLong() * maxBytes.coerceAtLeast(0) / total).toInt()))
    }
}

@Suppress("MagicNumber")
private fun utf8Size(codePoint: Int): Int = when {
    // Bytes per code point in UTF-8: below 0x80 one, below 0x800 two, below 0x10000 three,
    // otherwise four.
    codePoint < 0x80 -> 1
    codePoint < 0x800 -> 2
    codePoint < 0x10000 -> 3
    else -> 4
}

private fun String.utf8Size(): Int {
    var size = 0
    var i = 0
    // Steps by code point so a surrogate pair counts once as 4 bytes, not as two chars.
    while (i < length) {
        val codePoint = codePointAt(i)
        size += utf8Size(codePoint)
        i += Character.charCount(codePoint)
    }
    return size
}

/**
 * The longest end of this text that fits in [maxBytes] UTF-8 bytes, never splitting a character.
 */
private fun String.takeLastBytes(maxBytes: Int): String {
    var bytes = 0
    var start = length
    while (start > 0) {
        val codePoint = codePointBefore(start)
        val size = utf8Size(codePoint)
        // Stops at the first character that does not fit, so the kept text is always one
        // contiguous end.
        if (bytes + size > maxBytes) break
        bytes += size
        start -= Character.charCount(codePoint)
    }
    return substring(start)
}
