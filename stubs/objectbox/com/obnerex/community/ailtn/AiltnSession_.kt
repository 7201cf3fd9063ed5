// Stand-in for the AiltnSession_ properties class that ObjectBox's annotation processor generates,
// on machines where ObjectBox's native library is not served (aarch64).
@file:Suppress("ClassName")

package com.obnerex.community.ailtn

import io.objectbox.Property

object AiltnSession_ {
    @JvmField
    val name = Property(AiltnSession::class.java, "name")
}
