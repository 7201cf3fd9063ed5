package com.obnerex.community.cache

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
