package com.obnerex.community.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.sdk.User
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

fun URI.toSHA1(): String = toString().toSHA1()
/**
 * Hex-encodes each digest byte as two lowercase digits, so a SHA-1 key is always 40 characters.
 */
fun String.toSHA1(): String = MessageDigest.getInstance("SHA-1")
        .digest(toByteArray())
        .map { "%02X".format(it).lowercase(Locale.ROOT) }
        .joinToString("")

/**
 * 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms.
 */
const val IMAGE_LIFESPAN = 14 * 24 * 60 * 60 * 1000L // 14 days in milliseconds

const val IMAGE_CACHE_MAX_SIZE_BYTES = (8 * 1024 * 1024).toLong() // 8 MiB

const val IMAGE_CACHE_DIR = "/imageCache"
const val ENTRY_INDEX = 0
const val TIMESTAMP_FILENAME = "cacheTimestamp.tmp"

/**
 * Images on disk under the app's cache dir, apart for each user. Past [IMAGE_CACHE_MAX_SIZE_BYTES]
 * the least recently used images are removed, and all of them once the cache is older than
 * [IMAGE_LIFESPAN]. Closed, it can no longer be used.
 */
class ImageCache(
    context: Context,
    markerScope: MarkerScope<GlobalMarker>,
    user: User
) : Closeable, MarkerScope<GlobalMarker> by markerScope {

    sealed class ImageCacheResult {
        data class InCache(val bitmap: Bitmap) : ImageCacheResult()
        object CacheMiss : ImageCacheResult()
    }

    private val directory = File(context.cacheDir.path + IMAGE_CACHE_DIR, user.directoryName)

    private var opened = false
    private var closed = false

    suspend fun get(uri: URI): ImageCacheResult {
        open()
        val file = entryFile(uri)
        val bitmap = try {
            if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        } catch (throwable: Throwable) {
            markError(GlobalMarker.ImageCacheFailedToGetSnapshot) { setErrorReason(throwable) }
            null
        }
        if (bitmap == null) {
            mark(GlobalMarker.ImageNotInCache)
            return ImageCacheResult.CacheMiss
        }
        // The modification time orders the images by their last use.
        file.setLastModified(System.currentTimeMillis())
        mark(GlobalMarker.ImageRetrievedFromCache)
        return ImageCacheResult.InCache(bitmap)
    }

    /**
     * Stores [bitmap] as the image of [uri], replacing any earlier one.
     */
    suspend fun upsert(uri: URI, bitmap: Bitmap) {
        open()
        val file = entryFile(uri)
        // Written beside the entry first, so a failed write never leaves a broken image behind.
        val edit = File(directory, "${file.name}.tmp")
        val written = try {
            FileOutputStream(edit).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (throwable: Throwable) {
            edit.delete()
            markError(GlobalMarker.ImageCacheFailedToEditEntry) { setErrorReason(throwable) }
            return
        }
        if (!written || !edit.renameTo(file)) {
            edit.delete()
            markError(GlobalMarker.ImageCacheFailedToWriteBitmap)
            return
        }
        mark(GlobalMarker.ImageAddedToCache)
        trimToSize()
    }

    override fun close() {
        closed = true
    }

    private fun entryFile(uri: URI) = File(directory, "${uri.toSHA1()}.$ENTRY_INDEX")

    /**
     * On first use, starts the cache's lifespan, or empties the cache when that has run out.
     */
    private suspend fun open() {
        check(!closed) { "The image cache is closed" }
        if (opened) return
        opened = true
        directory.mkdirs()
        val timestamp = File(directory, TIMESTAMP_FILENAME)
        if (timestamp.exists()) {
            val expired = try {
                System.currentTimeMillis() - timestamp.readText().trim().toLong() >= IMAGE_LIFESPAN
            } catch (throwable: Throwable) {
                markError(GlobalMarker.ImageCacheFailedToReadTimestamp) { setErrorReason(throwable) }
                true
            }
            if (!expired) return
            mark(GlobalMarker.ImageCacheRemovingExpired)
            evictAll()
        }
        try {
            timestamp.writeText(System.currentTimeMillis().toString())
        } catch (throwable: Throwable) {
            markError(GlobalMarker.ImageCacheFailedToWriteTimestamp) { setErrorReason(throwable) }
        }
    }

    private suspend fun evictAll() {
        val files = directory.listFiles().orEmpty()
        if (files.all { it.delete() }) return
        markError(GlobalMarker.ImageCacheFailedToEvictAll)
        if (!directory.deleteRecursively()) {
            markError(GlobalMarker.ImageCacheFailedToDeleteCache)
        }
        directory.mkdirs()
    }

    /**
     * Removes the least recently used images until the cache fits [IMAGE_CACHE_MAX_SIZE_BYTES].
     */
    private suspend fun trimToSize() {
        val entries = directory.listFiles { file -> file.name.endsWith(".$ENTRY_INDEX") }
        if (entries == null) {
            markError(GlobalMarker.ImageCacheFailedToGetSize)
            return
        }
        var size = entries.sumOf { it.length() }
        for (entry in entries.sortedBy { it.lastModified() }) {
            if (size <= IMAGE_CACHE_MAX_SIZE_BYTES) break
            val length = entry.length()
            if (entry.delete()) size -= length
        }
    }
}

private val User.directoryName: String
    get() = when (this) {
        is User.LoggedIn -> "${userAccount.orgId}_${userAccount.userId}".toSHA1()
        is User.Guest -> "guest"
    }
