package com.obnerex.community.interfaces

/**
 * The app's log, at error, warning and info level.
 */
interface Logger {
    /**
     * Each level takes a message, alone or with the throwable behind it.
     */
    fun e(message: String)
    fun e(message: String, exception: Throwable)
    fun w(message: String)
    fun w(message: String, exception: Throwable)
    fun i(message: String)
    fun i(message: String, exception: Throwable)
}
