// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64):
// one JSON file a box under the store's directory.
package io.objectbox

import java.io.File

class BoxStore(private val directory: File) {
    private val boxes = mutableMapOf<Class<*>, Box<*>>()

    /**
     * Creates directory lazily, unlike ObjectBox.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> boxFor(entityClass: Class<T>): Box<T> =
        boxes.getOrPut(entityClass) { Box(entityClass, File(directory.apply { mkdirs() }, "${entityClass.simpleName}.json")) } as Box<T>
}
