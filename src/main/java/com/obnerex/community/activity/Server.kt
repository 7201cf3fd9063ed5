package com.obnerex.community.activity

import java.net.URI

/**
 * The selected login server: one of the build's own servers, a custom one, none, or another one
 * not named by this app.
 */
sealed class Server {
    data class Production(val url: URI) : Server()
    data class Sandbox(val url: URI) : Server()
    data class Custom(val url: URI) : Server()
    object None : Server()
    object Other : Server()
}
