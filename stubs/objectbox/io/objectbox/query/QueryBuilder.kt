// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64).
package io.objectbox.query

import io.objectbox.Box
import io.objectbox.Property

class QueryBuilder<T>(private val box: Box<T>) {
    private val conditions = mutableListOf<(T) -> Boolean>()

    fun equal(property: Property<T>, value: String): QueryBuilder<T> = apply {
        conditions += { box.valueOf(it, property) == value }
    }

    fun build(): Query<T> = Query(box, conditions.toList())
}
