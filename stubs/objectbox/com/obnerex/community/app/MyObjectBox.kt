// Stand-in for the MyObjectBox class that ObjectBox's annotation processor generates, on machines where
// ObjectBox's native library is not served (aarch64).
package com.obnerex.community.app

import io.objectbox.BoxStoreBuilder

object MyObjectBox {
    fun builder(): BoxStoreBuilder = BoxStoreBuilder()
}
