package com.obnerex.community.webview

import kotlinx.coroutines.CompletableDeferred

/**
 * Holds the last webkit version read; getVersion suspends until one of the setters has run at
 * least once.
 */
class WebkitManager {

    /**
     * Represents the version state of the Webkit.
     */
    sealed class Version {
        // No version code could be read, e.g. the user agent has no Chrome version in it.
        object Unknown : Version()

        // The version code is 0 or 55 and above.
        data class Valid(val value: Int) : Version()

        // The version code is negative or in the range [1, 54]
        data class Invalid(val value: Int) : Version()
    }

    // Deferred value used to keep track of the state of the webkit. The different states of the
    // webkit are encapsulated by the Version class. We use defer here to allow multiple subscribers
    // (coroutine functions for now) to wait until the version has been set.
    private var deferredVersion = CompletableDeferred<Version>()

    /**
     * When set, can do one of 2 states for Webkit:
     * 1. [Version.Invalid] - The webkit version code is negative or in the range [1, 54]
     * 2. [Version.Valid] - The webkit version code is 0 or 55 and above
     *
     * See [setVersionFromUserAgent] for details.
     */
    fun setVersion(value: Int) = setVersion(
        when (value) {
            in 1..54 -> Version.Invalid(value)
            else -> {
                // Only 0 and values of 55 or more reach Valid here, because 1 to 54 were handled
                // above; so 0 is Valid and -1 is Invalid.
                when {
                    value >= 0 -> Version.Valid(value)
                    else -> Version.Invalid(value) // Negative values
                }
            }
        }
    )

    private fun setVersion(version: Version) {
        // A completed deferred cannot take a new value, so a later call swaps in a fresh one;
        // callers already awaiting keep the earlier result.
        if (deferredVersion.isCompleted) {
            // Re-assign new deferred instance if the current one has completed.
            deferredVersion = CompletableDeferred()
        }

        // Now we complete the deferred so that everything using that deferred can run.
        deferredVersion.complete(version)
    }

    /**
     * Retrieves [Version] webkit identifier. Will suspend until it knows what webkit version code
     * it has.
     * See [setVersionFromUserAgent] for how we get this version from the user agent.
     *
     * See [Version] for full details on different [Version] value meanings.
     *
     * @return [Version] telling what kind of Webkit we have.
     */
    suspend fun getVersion(): Version = deferredVersion.await()

    /**
     * Set the webkit version code based off of the user agent.
     */
    fun setVersionFromUserAgent(userAgent: String) {
        // Group 2 captures the digits after "chrome/"; for "Chrome/87.0.4280" it yields 87, since
        // the match stops at the dot.
        val version = """(chrome/)+([\d+]+)""".toRegex(RegexOption.IGNORE_CASE)
            .find(userAgent)
            ?.groupValues
            ?.get(2)
            ?.toIntOrNull()
        // A user agent without a Chrome token, or digits too large for an Int, gives Unknown
        // instead of a number.
        if (version == null) {
            setVersion(Version.Unknown)
        } else {
            setVersion(version)
        }
    }
}
