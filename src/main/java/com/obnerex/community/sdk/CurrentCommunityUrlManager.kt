/*
 * Exposes the current community URL as a read-only StateFlow, set on first access from the
 * selected login server's URL; it stays null when no login server is selected.
 */
package com.obnerex.community.sdk

import com.mobilecommunities.facade.extensions.toCommunity
import com.obnerex.community.app.GlobalServices
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CurrentCommunityUrlManager {
    internal val state = MutableStateFlow<URI?>(null)
    val currentCommunityUrl: StateFlow<URI?> = state

    init {
        GlobalServices.loginServerManager.selectedLoginServer?.let {
            state.value = URI(it.url).toCommunity
        }
    }
}
