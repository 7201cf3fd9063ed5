package com.obnerex.community.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map

/**
 * Maps each value of source through block; nothing is emitted until source has a value.
 */
fun <T, R> mediate(source: LiveData<T>, block: (T) -> R): LiveData<R> = source.map { block(it) }

fun <T> predicate(source: LiveData<T>, block: (T) -> Boolean): LiveData<Boolean> = source.map { block(it) }

fun not(source: LiveData<Boolean>): LiveData<Boolean> = predicate(source) { !it }

fun all(vararg sources: LiveData<Boolean>): LiveData<Boolean> {
    val data = MediatorLiveData<Boolean>()
    // Starts all false, so the result stays false until every source has emitted true at least
    // once.
    val lastValues = BooleanArray(sources.size)
    sources.forEachIndexed { index, livedata ->
        data.addSource(livedata) {
            lastValues[index] = it
            // Recomputed on each emission from the latest value of every source; an empty sources
            // list never emits.
            data.value = lastValues.all { it }
        }
    }
    return data
}

/**
 * Convenience method for [MediatorLiveData]. If either
 * [first] or [second] change, [block] will be called
 * with both values, oin that order.
 *
 * [block] will be called whenever either [first] or [second] change.
 */
@Suppress("UNCHECKED_CAST")
fun <T> onChange(first: LiveData<T>, second: LiveData<T>, block: (T, T) -> Boolean): LiveData<Boolean> {
    val data = MediatorLiveData<Boolean>()
    data.addSource(first) {
        // Reads both current values, so the one not yet set arrives as null cast to T.
        data.value = block(first.value as T, second.value as T)
    }
    data.addSource(second) {
        data.value = block(first.value as T, second.value as T)
    }
    return data
}
