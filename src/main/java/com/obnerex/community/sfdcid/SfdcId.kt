package com.obnerex.community.sfdcid

/**
 * A record id: 15 case-sensitive characters, or 18 with the 3-character case checksum appended.
 * The first three characters name the object type (key prefix).
 */
class SfdcId(id: String) {

    /**
     * Construction throws IllegalArgumentException for anything isValid rejects, so every instance
     * holds a valid id.
     */
    val value: String = id.also { require(isValid(it)) { "Not a record id: $it" } }

    /** A user record's key prefix is "005". */
    val isUserId: Boolean get() = value.startsWith(USER_KEY_PREFIX)

    /**
     * The comparison is case-sensitive. The 15- and 18-character forms of one id are not equal.
     */
    override fun equals(other: Any?): Boolean = other is SfdcId && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private const val USER_KEY_PREFIX = "005"
        /**
         * There are 32 characters, one for each 5-bit value. For example, the chunk "AbCde" sets
         * bits 0 and 2, giving 5 and the character 'F'.
         */
        private const val CHECKSUM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345"

        /** Words that may be ids; [isValid] decides. */
        internal val candidates = Regex("\\b[a-zA-Z0-9]{15}(?:[a-zA-Z0-9]{3})?\\b")

        /**
         * 15 or 18 letters and digits with at least one digit (ids always hold some); an 18
         * character id must end with the checksum of its first 15.
         */
        fun isValid(id: String): Boolean =
            candidates.matches(id) && id.any { it.isDigit() } &&
                (id.length == 15 || id.substring(15) == checksum(id.substring(0, 15)))

        /** One character per 5-character chunk: bit i is set when char i is uppercase. */
        private fun checksum(id15: String): String = id15.chunked(5).map { chunk ->
            CHECKSUM_CHARS[chunk.foldIndexed(0) { i, bits, c -> if (c in 'A'..'Z') bits or (1 shl i) else bits }]
        }.joinToString("")
    }
}
