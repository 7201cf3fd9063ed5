package com.salesforce.obnerex.facade.dsl.v3.facade

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import java.util.Locale

/**
 * Writes the name with its first letter lowercased ("android", "ios"), which
 * [PlatformDeserializer] reads back.
 */
public class PlatformSerializer : StdSerializer<Platform>(Platform::class.java) {
    override fun serialize(value: Platform, gen: JsonGenerator, provider: SerializerProvider?) {
        // Only the first letter changes. Locale.US keeps the result the same whatever the device
        // language.
        gen.writeString(value.name.replaceFirstChar { it.lowercase(Locale.US) })
    }
}
