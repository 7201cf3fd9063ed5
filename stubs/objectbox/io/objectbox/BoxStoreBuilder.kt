// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64).
package io.objectbox

import android.content.Context
import java.io.File

class BoxStoreBuilder {
    private var directory: File? = null

    fun androidContext(context: Any): BoxStoreBuilder = apply {
        directory = File((context as Context).filesDir, "objectbox")
    }

    fun build(): BoxStore = BoxStore(checkNotNull(directory) { "androidContext was not given" })
}
