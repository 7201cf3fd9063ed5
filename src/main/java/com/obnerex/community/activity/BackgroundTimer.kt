package com.obnerex.community.activity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * When the screen called [name] last went to the background (see StopTimeMsProperty).
 */
@Entity
class BackgroundTimer(var name: String = "", var stopTimeMs: Long = 0) {
    @Id
    var id: Long = 0
}
