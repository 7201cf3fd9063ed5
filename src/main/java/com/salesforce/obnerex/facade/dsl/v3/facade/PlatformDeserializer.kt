/*
 * Reads a Platform from a JSON string value by upper-casing a lowercase first letter, so "ios" and
 * "Ios" both map to Ios, and then matching the result against the enum names.
 */
package com.salesforce.obnerex.facade.dsl.v3.facade

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.util.Locale

public class PlatformDeserializer : StdDeserializer<Platform>(Platform::class.java) {

    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): Platform? {
        // A null string value skips the block and yields null.
        return p?.valueAsString?.let {
            val value = if (it.isNotEmpty()) {
                buildString {
                    if (it.first().isLowerCase()) {
                        append(it.first().titlecase(Locale.US))
                    } else {
                        append(it.first())
                    }
                    append(it.substring(1))
                }
            } else it

            // Only the first letter is adjusted, so "IOS" or "" throws IllegalArgumentException
            // here.
            return Platform.valueOf(value)
        }
    }
}
