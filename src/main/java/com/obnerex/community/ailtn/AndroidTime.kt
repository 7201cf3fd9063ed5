package com.obnerex.community.ailtn

/**
 * The wall clock, in milliseconds since 1970-01-01 UTC.
 */
class AndroidTime {
    fun timeIntervalSince1970(): Long = System.currentTimeMillis()
}
