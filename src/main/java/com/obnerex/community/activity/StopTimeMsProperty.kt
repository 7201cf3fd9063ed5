/*
 * Property delegate that keeps one stopTimeMs per timer name in an ObjectBox box. Reads give 0
 * when no row matches. Writes update the first matching row, or create one.
 */
package com.obnerex.community.activity

import io.objectbox.Box
import kotlin.reflect.KProperty

class StopTimeMsProperty(private val name: String, private val box: Box<BackgroundTimer>) {
    private val query get() = box.query().equal(BackgroundTimer_.name, name)

    operator fun getValue(thisRef: Any?, prop: KProperty<*>) =
        query.build().findFirst()?.stopTimeMs ?: 0L

    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: Long) {
        val item = query.build().findFirst() ?: BackgroundTimer(name, value)
        item.stopTimeMs = value
        box.put(item)
    }
}
