package com.obnerex.community.objectbox

import io.objectbox.Box

/**
 * Puts [entity] unless it is null.
 */
fun <T> Box<T>.putIfNotNull(entity: T?) {
    // A null entity is skipped without calling put.
    if (entity != null) put(entity)
}
