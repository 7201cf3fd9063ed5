package com.mobilecommunities.facade.extensions

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.obnerex.facade.dsl.v3.facade.features.Server

/**
 * The build type with what it needs: a playground build lets the user pick any community, a
 * publisher build is tied to its community server (and optional sandbox server).
 */
sealed class BuildTypeX {
    data object Playground : BuildTypeX()

    data class Publisher(val communityServer: Server, val sandboxServer: Server?) : BuildTypeX()
}

val AndroidFacade3.buildTypeX: BuildTypeX
    get() {
        val servers = features.servers
        return if (buildType == AndroidFacade3.BuildType.Playground || servers == null) {
            BuildTypeX.Playground
        } else {
            BuildTypeX.Publisher(servers.communityServer, servers.sandboxServer)
        }
    }
