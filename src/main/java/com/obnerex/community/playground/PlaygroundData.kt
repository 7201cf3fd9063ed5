package com.obnerex.community.playground

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.InputStream
import java.io.OutputStream

/**
 * What the playground keeps: the chosen community and the EULA versions seen.
 */
data class PlaygroundData(
    val community: ValidCommunity? = null,
    val eulas: List<PlaygroundEula> = emptyList(),
)

/**
 * Keeps [PlaygroundData] as JSON.
 */
internal object PlaygroundDataSerializer : Serializer<PlaygroundData> {
    private val mapper = jacksonObjectMapper()

    /**
     * DataStore uses this while playground.json does not exist yet: no community chosen and no
     * EULA accepted.
     */
    override val defaultValue = PlaygroundData()

    /**
     * Unparsable JSON is rethrown as CorruptionException, the exception DataStore expects for a
     * corrupt file.
     */
    override suspend fun readFrom(input: InputStream): PlaygroundData = try {
        mapper.readValue(input.readBytes())
    } catch (e: JsonProcessingException) {
        throw CorruptionException("Cannot read the playground data", e)
    }

    /**
     * The whole record is written each time. There is no partial update.
     */
    override suspend fun writeTo(t: PlaygroundData, output: OutputStream) {
        output.write(mapper.writeValueAsBytes(t))
    }
}

/**
 * One DataStore per file; declaring it at top level keeps a single instance for playground.json.
 */
internal val Context.playgroundData: DataStore<PlaygroundData> by dataStore(
    fileName = "playground.json",
    serializer = PlaygroundDataSerializer
)
