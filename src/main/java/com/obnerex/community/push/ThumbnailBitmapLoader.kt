/*
 * Turns a push notification into a thumbnail bitmap, or null when any step fails. loadFromId
 * fetches the notification over the current user's REST client, parses it and passes its image URL
 * to load. load parses the URL, checks a per-user image cache and, on a miss, downloads, decodes
 * and stores the image. Each step records a marker, and failures are reported as warnings or
 * errors instead of being thrown. Both network paths run on the IO dispatcher.
 */
package com.obnerex.community.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarker.PushNotificationFetched
import com.obnerex.community.marker.GlobalMarker.PushThumbnailImageLoaded
import com.obnerex.community.marker.GlobalMarker.PushThumbnailUrlNormalized
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.marker.markWarn
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.rest.RestClient
import com.salesforce.androidsdk.rest.RestRequest
import com.salesforce.androidsdk.rest.RestResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.net.URI

class ThumbnailBitmapLoader(
    private val context: Context,
    private val lazyUserManager: Lazy<out UserManager>,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Taken from the REST client on every access, so image downloads share that client's
     * configuration and follow the current user.
     */
    private val okHttpClient: OkHttpClient get() = restClient.okHttpClient

    /**
     * Re-evaluated on every read, so a user switch is picked up by the next request; guests and
     * logged-in users each supply their own client.
     */
    private val restClient: RestClient
        get() = when (val user = lazyUserManager.value.user) {
            is User.Guest -> user.restClient
            is User.LoggedIn -> user.restClient
        }

    /**
     * Returns null for a missing id, a non-success response or any thrown error; only a successful
     * fetch goes on to load.
     */
    suspend fun loadFromId(notificationId: String?): Bitmap? = withContext(Dispatchers.IO) {
        if (notificationId == null) {
            markWarn(PushNotificationFetched, notificationMissingWarning())
            return@withContext null
        }

        try {
            val apiVersion = "v49.0"
            val request: RestRequest =
                RestRequest.getRequestForNotification(apiVersion, notificationId)
            val response: RestResponse = restClient.sendSync(request)
            if (response.isSuccess) {
                mark(PushNotificationFetched)
                // Parses the raw response text; a parse failure lands in the catch below and
                // yields null.
                val notificationResponse = response.toString().parseNotification()
                return@withContext load(notificationResponse.imageUrl)
            } else {
                markWarn(PushNotificationFetched, notificationFetchFailedWarning())
            }
        } catch (throwable: Throwable) {
            markWarn(PushNotificationFetched, notificationErrorWarning(throwable))
        }
        return@withContext null
    }

    /**
     * Both cache branches return from inside the try, so the trailing null is reached only when
     * normalization fails or something throws.
     */
    suspend fun load(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        val normalized = normalizeImageUrl(imageUrl)
        if (normalized == null) {
            markWarn(PushThumbnailImageLoaded, missingImageUrlWarning())
            return@withContext null
        }

        try {
            // A new cache is opened for the current user on each call and closed by use once the
            // lookup and any upsert finish.
            return@withContext ImageCache(context, this@ThumbnailBitmapLoader, lazyUserManager.value.user).use { cache ->
                when (val cacheResult = cache.get(normalized)) {
                    is ImageCache.ImageCacheResult.InCache -> cacheResult.bitmap
                    is ImageCache.ImageCacheResult.CacheMiss -> {
                        val body: ResponseBody? = okHttpClient
                            .newCall(
                                Request.Builder()
                                    .url(normalized.toString())
                                    .build()
                            )
                            .execute()
                            .body
                        // A stream that cannot be decoded fails on upsert and ends in the warning
                        // below; the body (and with it the response) is closed once decoded.
                        body.use { BitmapFactory.decodeStream(it?.byteStream()) }.apply {
                            mark(PushThumbnailImageLoaded)
                            cache.upsert(normalized, this)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            markWarn(PushThumbnailImageLoaded, imageLoadErrorWarning(throwable))
        }
        return@withContext null
    }

    private suspend fun normalizeImageUrl(string: String): URI? {
        return try {
            URI(string).also { mark(PushThumbnailUrlNormalized) }
        } catch (throwable: Throwable) {
            markError(PushThumbnailUrlNormalized, urlNormalizeErrorWarning(string))
            null
        }
    }
}
