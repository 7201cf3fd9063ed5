// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64).
package io.objectbox.query

import io.objectbox.Box

class Query<T>(private val box: Box<T>, private val conditions: List<(T) -> Boolean>) {
    fun findFirst(): T? = box.all().firstOrNull { entity -> conditions.all { it(entity) } }
}
