// Stand-in for ObjectBox (io.objectbox) on machines where its native library is not served (aarch64).
package io.objectbox.annotation

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Id
