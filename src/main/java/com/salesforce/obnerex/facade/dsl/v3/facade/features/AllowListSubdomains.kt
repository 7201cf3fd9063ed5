package com.salesforce.obnerex.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A list of URL pattern strings, written in JSON as a plain array.
 */
data class AllowListSubdomains @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val patterns: List<String>,
) : List<String> by patterns
