// Stand-in for the BackgroundTimer_ properties class that ObjectBox's annotation processor generates,
// on machines where ObjectBox's native library is not served (aarch64).
@file:Suppress("ClassName")

package com.obnerex.community.activity

import io.objectbox.Property

object BackgroundTimer_ {
    @JvmField
    val name = Property(BackgroundTimer::class.java, "name")
}
