/*
 * Lists the target platforms, and routes their JSON reading and writing through
 * PlatformDeserializer and PlatformSerializer.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonDeserialize(using = PlatformDeserializer::class)
@JsonSerialize(using = PlatformSerializer::class)
enum class Platform {
    Android,
    Ios,
}
