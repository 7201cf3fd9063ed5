package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.net.URI
import java.util.UUID

/**
 * Push marketing settings: the Firebase project that delivers the pushes and the push app that
 * sends them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloud(
    val firebase: Firebase,
    val pushApp: PushApp,
) {
    /**
     * Each nested class ignores unknown keys too, since the annotation does not carry over from
     * the outer class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Firebase(
        val serverToken: String,
        val applicationId: String,
        val apiKey: String,
        val projectId: String,
    )

    /**
     * appId must read as a UUID and serverUrl as a URI, or reading the config fails.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class PushApp(
        val appId: UUID,
        val accessToken: String,
        val serverUrl: URI,
        val mid: String,
    )
}
