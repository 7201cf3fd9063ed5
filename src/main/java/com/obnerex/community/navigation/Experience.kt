/*
 * A sealed choice between a single context and one that carries an overflow index.
 */
package com.obnerex.community.navigation

sealed class Experience {
    object SingleContext : Experience()
    
    data class OverflowSupported(
        val overflowIdx: Int
    ) : Experience()
}
