package com.obnerex.community.playground

import android.content.Context
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.R
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull

/**
 * The version of the shipped EULA (res/raw/playground_eula.html); raise it when the text changes,
 * so it is asked for again.
 */
private const val EULA_VERSION = 1

/**
 * The community a playground build shows, chosen by the user, and the acceptance of its EULA.
 */
class PlaygroundManager(
    private val context: Context,
    facade: AndroidFacade3,
) {
    val mode: BuildTypeX = facade.buildTypeX

    /**
     * This is a getter, but the top-level delegate returns the same DataStore every time.
     */
    private val store get() = context.playgroundData

    /**
     * Reads the current value once. A stored null community maps to [Uninitialized].
     */
    suspend fun getCommunity(): PlaygroundCommunity = store.data.first().community ?: Uninitialized

    /**
     * The known playground communities, from res/raw/playground_communities.json.
     */
    fun getCommunities(): Flow<List<PlaygroundSelectorActivity.Community>> = flow {
        // The bundled list is parsed again for each collection, on the IO dispatcher (flowOn). use
        // closes the raw stream even when parsing throws.
        emit(context.resources.openRawResource(R.raw.playground_communities).use {
            jacksonObjectMapper().readValue<List<PlaygroundSelectorActivity.Community>>(it)
        })
    }.flowOn(Dispatchers.IO)

    /**
     * The URL of the chosen community, again each time another is chosen; nothing while none is.
     */
    fun getCustomPlaygroundServer(): Flow<URI> =
        store.data.mapNotNull { it.community?.communityUrl }.distinctUntilChanged()

    suspend fun setCommunity(communityUrl: URI, loginUrl: URI, label: String) {
        // Replaces any earlier choice and keeps the EULA entries.
        store.updateData { it.copy(community = ValidCommunity(communityUrl, loginUrl, label)) }
    }

    /**
     * True until an entry for the current EULA_VERSION says accepted. Entries for other versions
     * do not count, so raising the version asks again.
     */
    suspend fun shouldAcceptEula(): Boolean =
        store.data.first().eulas.none { it.version == EULA_VERSION && it.hasAccepted }

    suspend fun acceptEula() {
        // Any entry for this version is dropped before appending, so each version appears once.
        // For example, [v0 accepted, v1 not] becomes [v0 accepted, v1 accepted].
        store.updateData { data ->
            data.copy(eulas = data.eulas.filter { it.version != EULA_VERSION } + PlaygroundEula(EULA_VERSION, true))
        }
    }

    fun getEulaHtml(): URI = URI("file:///android_res/raw/playground_eula.html")

    /**
     * A publisher build starts at the community of the selected login server (its community
     * server if none is selected), a playground build at the chosen community. Throws
     * IllegalStateException in a playground build while no community is chosen.
     */
    suspend fun getUnauthenticatedStartUrl(): URI = when (val mode = mode) {
        is BuildTypeX.Publisher ->
            CurrentCommunityUrlManager.currentCommunityUrl.value ?: mode.communityServer.url
        // The stored choice is read on each call, so a newly chosen community applies at the next
        // start.
        BuildTypeX.Playground -> when (val community = getCommunity()) {
            is ValidCommunity -> community.communityUrl
            // This is reached only in a playground build before setCommunity has run.
            Uninitialized -> error("No playground community has been chosen")
        }
    }
}
