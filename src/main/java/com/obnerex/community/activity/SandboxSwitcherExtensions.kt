/*
 * Extension functions on LoginServerManager that switch the selected login server between the
 * Publisher build's community server, its optional sandbox server or one custom URL. They also
 * read the current selection back as a Server. Reading the selection maps on the stored server
 * name, so only entries named "Production", "Sandbox" or "Custom" come back as those kinds.
 */
package com.obnerex.community.activity

import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.mobilecommunities.facade.extensions.getLoginUrl
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import java.net.URISyntaxException

/**
 * Does nothing unless the build type is Publisher, and it takes the name and login URL from the
 * community server.
 */
internal fun LoginServerManager.selectProduction(buildTypeX: BuildTypeX = GlobalServices.facade.buildTypeX) {
    if (buildTypeX is BuildTypeX.Publisher) {
        selectedLoginServer = LoginServerManager.LoginServer(
            buildTypeX.communityServer.name,
            buildTypeX.communityServer.getLoginUrl().toString(),
            false
        )
    }
}

internal fun LoginServerManager.selectSandbox(buildTypeX: BuildTypeX = GlobalServices.facade.buildTypeX) {
    if (buildTypeX is BuildTypeX.Publisher) {
        // Leaves the selection unchanged when the build has no sandbox server.
        buildTypeX.sandboxServer?.let {
            selectedLoginServer =
                LoginServerManager.LoginServer(it.name, it.getLoginUrl().toString(), false)
        }
    }
}

internal fun LoginServerManager.selectCustom(url: URI) {
    // Calls reset() before adding the entry named "Custom". getCustomServer looks that entry up by
    // the same name.
    reset()
    addCustomLoginServer("Custom", url.toString())
}

internal val LoginServerManager.selected: Server
    @Throws(URISyntaxException::class)
    get() {
        val server = selectedLoginServer
        // A null selection returns Server.None before the URI is parsed. Any unlisted name gives
        // Server.Other, and a malformed URL throws URISyntaxException.
        return when (server?.name ?: return Server.None) {
            "Production" -> Server.Production(URI(server.url))
            "Sandbox" -> Server.Sandbox(URI(server.url))
            "Custom" -> Server.Custom(URI(server.url))
            else -> Server.Other
        }
    }

/**
 * Returns null when no server is named "Custom". A stored URL that fails to parse throws from
 * URI().
 */
internal fun LoginServerManager.getCustomServer(): Server.Custom? =
    loginServerByName("Custom")?.url?.let { Server.Custom(URI(it)) }

private fun LoginServerManager.loginServerByName(name: String) = loginServers.firstOrNull { it.name == name }
