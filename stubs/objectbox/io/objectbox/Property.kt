// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64):
// names one field of an entity for queries.
package io.objectbox

class Property<ENTITY>(val entityClass: Class<ENTITY>, val name: String)
