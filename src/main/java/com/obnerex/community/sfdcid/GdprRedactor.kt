/*
 * Masks record ids inside free text. The candidate regex finds id-shaped words, SfdcId.isValid
 * drops those with no digit or a wrong checksum, and each remaining id is masked. Instances come
 * only from the Builder, whose defaults mask every valid id in full.
 */
package com.obnerex.community.sfdcid

/**
 * Masks record ids in text with '*', keeping [nonRedactedLength] characters visible at the
 * [anchor] end, e.g. "005xx000001Sv6A" becomes "***********Sv6A" (4, END).
 */
class GdprRedactor private constructor(
    private val nonRedactedLength: Int,
    private val anchor: Anchor,
    private val redactUserIdsOnly: Boolean
) {

    enum class Anchor { START, END }

    fun redactAll(text: String): String = SfdcId.candidates.replace(text) { match ->
        val word = match.value
        if (SfdcId.isValid(word) && (!redactUserIdsOnly || SfdcId(word).isUserId)) redact(word) else word
    }

    private fun redact(id: String): String {
        // Clamping means a negative length masks the whole id, and a length of 20 on a
        // 15-character id leaves it unmasked.
        val kept = nonRedactedLength.coerceIn(0, id.length)
        val masked = "*".repeat(id.length - kept)
        return when (anchor) {
            Anchor.START -> id.take(kept) + masked
            Anchor.END -> masked + id.takeLast(kept)
        }
    }

    class Builder {
        private var nonRedactedLength = 0
        private var anchor = Anchor.END
        private var redactUserIdsOnly = false

        fun nonRedactedLength(length: Int) = apply { nonRedactedLength = length }

        fun anchorNonRedacted(anchor: Anchor) = apply { this.anchor = anchor }

        fun redactUserIdsOnly(userIdsOnly: Boolean) = apply { redactUserIdsOnly = userIdsOnly }

        fun build() = GdprRedactor(nonRedactedLength, anchor, redactUserIdsOnly)
    }

    companion object {
        fun builder() = Builder()
    }
}
