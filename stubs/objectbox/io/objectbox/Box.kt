// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64):
// keeps a box's entities in a JSON file, read and written whole, and assigns ids on put.
package io.objectbox

import io.objectbox.annotation.Id
import io.objectbox.query.QueryBuilder
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

class Box<T>(private val entityClass: Class<T>, private val file: File) {
    private val fields: List<Field> = entityClass.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
        .onEach { it.isAccessible = true }
    private val idField = fields.first { it.isAnnotationPresent(Id::class.java) || it.name == "id" }

    @Synchronized
    fun put(entity: T): Long {
        val rows = read()
        var id = idField.getLong(entity)
        // A nonzero id is stored as given, even one this box never assigned. ObjectBox instead
        // throws for an id above its internal sequence, unless the @Id is marked assignable.
        if (id == 0L) {
            id = (rows.map { idField.getLong(it) }.maxOrNull() ?: 0L) + 1
            idField.setLong(entity, id)
        }
        write(rows.filter { idField.getLong(it) != id } + entity)
        return id
    }

    @Synchronized
    fun removeAll() {
        file.delete()
    }

    fun query(): QueryBuilder<T> = QueryBuilder(this)

    @Synchronized
    internal fun all(): List<T> = read()

    internal fun valueOf(entity: T, property: Property<T>): Any? =
        fields.first { it.name == property.name }.get(entity)

    private fun read(): List<T> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            entityClass.getDeclaredConstructor().newInstance().also { entity ->
                fields.filter { json.has(it.name) }.forEach { field ->
                    when (field.type) {
                        Long::class.javaPrimitiveType -> field.setLong(entity, json.getLong(field.name))
                        Int::class.javaPrimitiveType -> field.setInt(entity, json.getInt(field.name))
                        Boolean::class.javaPrimitiveType -> field.setBoolean(entity, json.getBoolean(field.name))
                        Double::class.javaPrimitiveType -> field.setDouble(entity, json.getDouble(field.name))
                        else -> field.set(entity, if (json.isNull(field.name)) null else json.get(field.name))
                    }
                }
            }
        }
    }

    private fun write(rows: List<T>) {
        val array = JSONArray()
        rows.forEach { entity ->
            array.put(JSONObject().apply { fields.forEach { put(it.name, it.get(entity) ?: JSONObject.NULL) } })
        }
        file.writeText(array.toString())
    }
}
