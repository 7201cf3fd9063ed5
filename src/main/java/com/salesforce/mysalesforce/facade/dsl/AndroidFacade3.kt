package com.salesforce.mysalesforce.facade.dsl

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.salesforce.obnerex.facade.dsl.v3.facade.Features

/**
 * The app's build configuration, read from the shipped config file. A null [buildType] is taken
 * as a publisher build when [Features.servers] is set, and as a playground build otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AndroidFacade3(
    val public: Public,
    val buildType: BuildType?,
    val features: Features,
) {
    /**
     * What the app shows to people, e.g. [name] as the fallback title of a push notification.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Public(val name: String)

    /**
     * The constant names are the config values, "Playground" and "Publisher", since no other names
     * are given.
     */
    enum class BuildType {
        Playground,
        Publisher,
    }
}
