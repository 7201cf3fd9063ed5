package com.obnerex.community.app

import android.content.Context

import androidx.datastore.dataStore
import androidx.datastore.core.DataStore

import com.obnerex.community.proto.GlobalData

import kotlinx.coroutines.flow.first

/**
 * One DataStore per file; declaring it at top level keeps a single instance for globalData.pb.
 */
val Context.globalData: DataStore<GlobalData> by dataStore(
    fileName = "globalData.pb",
    serializer = GlobalDataSerializer
)

/**
 * Suspends until the first stored value is read, then returns that one snapshot.
 */
suspend fun Context.data() = globalData.data.first()

suspend fun Context.updateData(transform: suspend (t: GlobalData) -> GlobalData): GlobalData {
    return globalData.updateData(transform = transform)
}
