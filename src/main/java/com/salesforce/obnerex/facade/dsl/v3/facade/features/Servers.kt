package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.net.URI

/**
 * The publisher's community server and, optionally, its sandbox server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Servers(
    val communityServer: Server,
    val sandboxServer: Server?,
)

/**
 * A login server: [name] is the name the login server manager lists it under, [url] the
 * community's URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Server(
    val name: String,
    val url: URI,
)
