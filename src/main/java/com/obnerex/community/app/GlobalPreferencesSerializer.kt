/*
 * Keeps GlobalData in a protobuf-backed DataStore file named globalData.pb. Context helpers read
 * one snapshot or apply a transform, and GlobalDataSerializer converts between bytes and
 * GlobalData.
 */
package com.obnerex.community.app

import android.content.Context

import androidx.datastore.dataStore
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer

import com.google.protobuf.InvalidProtocolBufferException
import com.obnerex.community.proto.GlobalData
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.flow.first

val Context.globalData: DataStore<GlobalData> by dataStore(
    fileName = "globalData.pb",
    serializer = GlobalDataSerializer
)

/**
 * Suspends until the first emitted value, which is the stored data or the default instance when
 * nothing is stored yet.
 */
suspend fun Context.data() = globalData.data.first()

suspend fun Context.updateData(transform: suspend (t: GlobalData) -> GlobalData): GlobalData {
    return globalData.updateData(transform = transform)
}

/**
 * Reads and writes GlobalData as its protobuf bytes; an unreadable file is reported as corrupt.
 */
object GlobalDataSerializer : Serializer<GlobalData> {
    override val defaultValue: GlobalData = GlobalData.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): GlobalData = try {
        GlobalData.parseFrom(input)
    } catch (e: InvalidProtocolBufferException) {
        // DataStore treats CorruptionException as a corrupt file; with no corruption handler
        // configured here, reads fail with it.
        throw CorruptionException("Cannot read GlobalData.", e)
    }

    override suspend fun writeTo(t: GlobalData, output: OutputStream) = t.writeTo(output)
}
