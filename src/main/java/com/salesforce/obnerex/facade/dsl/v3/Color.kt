/*
 * Holds an RGB color with each channel checked to lie in 0..255, and maps it to and from JSON as a
 * '#'-prefixed hex string. Scaling and adding clamp every channel back into range before building
 * the result, so they never fail the init checks.
 */
package com.salesforce.obnerex.facade.dsl.v3

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer

@JsonSerialize(using = ToStringSerializer::class)
public data class Color(
    val r: Int,
    val g: Int,
    val b: Int,
) {
    init {
        require(r in 0..255)
        require(g in 0..255)
        require(b in 0..255)
    }

    /**
     * Skips the first character and parses the rest as hex, so "#1A2B3C" gives r = 26, g = 43 and
     * b = 60; only the low 24 bits reach the channels.
     */
    @JsonCreator
    public constructor(hexValue: String) : this(
        r = hexValue.substring(1).toInt(radix = 16).shr(16).and(0xff),
        g = hexValue.substring(1).toInt(radix = 16).shr(8).and(0xff),
        b = hexValue.substring(1).toInt(radix = 16).and(0xff),
    )

    operator fun times(value: Float): Color {
        return Color(
            r = bound(r * value),
            g = bound(g * value),
            b = bound(b * value),
        )
    }

    operator fun plus(other: Color): Color {
        return Color(
            r = bound(r + other.r),
            g = bound(g + other.g),
            b = bound(b + other.b),
        )
    }

    override fun toString(): String {
        // Writes two uppercase hex digits per channel, high nibble first, so r = 26 becomes "1A".
        val hexValue = ByteArray(6).apply {
            this[0] = r.shr(4).and(0xf).toByte()
            this[1] = r.and(0xf).toByte()
            this[2] = g.shr(4).and(0xf).toByte()
            this[3] = g.and(0xf).toByte()
            this[4] = b.shr(4).and(0xf).toByte()
            this[5] = b.and(0xf).toByte()
        }.joinToString(separator = "") { String.format("%X", it) }

        return buildString {
            append('#')
            append(hexValue)
        }
    }
}

// Clamps a channel value into the range accepted by the Color constructor.
private fun bound(value: Float): Int = value.toInt().coerceIn(0, 255)

private fun bound(value: Int): Int = value.coerceIn(0, 255)
