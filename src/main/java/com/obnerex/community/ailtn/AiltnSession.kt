package com.obnerex.community.ailtn

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * The persisted analytics session, one row keyed by [name].
 */
@Entity
class AiltnSession(
    var name: String = "",
    var sessionId: String = "",
    var lastActiveMs: Long = 0
) {
    @Id var id: Long = 0
}
