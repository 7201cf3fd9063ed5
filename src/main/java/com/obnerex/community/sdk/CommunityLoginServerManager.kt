package com.obnerex.community.sdk

import android.content.Context
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.mobilecommunities.facade.extensions.getLoginUrl
import com.mobilecommunities.facade.extensions.toCommunity
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.URI

/**
 * The login servers of the facade: a publisher build's community server and optional sandbox
 * server (a playground build has none until one is picked). A change of the selected server is
 * written to [CurrentCommunityUrlManager].
 */
class CommunityLoginServerManager(
    context: Context,
    facade: AndroidFacade3
) : LoginServerManager(context, facade.buildTypeX.loginServers()) {

    override var selectedLoginServer: LoginServer?
        get() = super.selectedLoginServer
        set(value) {
            // The superclass setter runs first. The URL below is read back through the getter, so
            // it follows what the superclass stored.
            super.selectedLoginServer = value
            // Clearing the selection writes null, and PlaygroundManager then falls back to the
            // community server.
            CurrentCommunityUrlManager.state.value = selectedLoginServer?.let { URI(it.url).toCommunity }
        }
}

private fun BuildTypeX.loginServers(): List<LoginServerManager.LoginServer> = when (this) {
    is BuildTypeX.Publisher -> listOfNotNull(communityServer, sandboxServer).map {
        // false marks these as the facade's servers rather than custom ones.
        LoginServerManager.LoginServer(it.name, it.getLoginUrl().toString(), false)
    }
    else -> emptyList()
}
