/*
 * Covers the push notification path. A push whose content parses becomes a notification: the
 * record is fetched by notificationId from the signed-in instance along with its thumbnail, and
 * the notification links to StartActivity. Malformed pushes show nothing but log errors. Failed
 * fetches still show a notification, just without a thumbnail. ImageCache expires its contents by
 * a stored timestamp and trims old files. MockWebServer answers in enqueue order, so each test's
 * queue follows its request order.
 */
package com.obnerex.community.push

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.cache.IMAGE_LIFESPAN
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.deeplink.DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY
import com.obnerex.community.deeplink.PAGE_REFERENCE_EXTRA_KEY
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.push.PushService
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushNotificationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * singleOrNull gives null when there are no notifications or several. Later asserts on it
     * therefore need each push to replace the previous notification.
     */
    private val shown: Notification?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()
    private val title get() = shown?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * The tests expect one such broadcast per push, parsable or not, and count them to know a push
     * was handled.
     */
    private val bellRefreshes
        get() = shadowOf(app).broadcastIntents.count { it.action == "com.salesforce.REFRESH_NOTIFICATION_BELL" }

    @After
    fun tearDown() = server.shutdown()

    /**
     * A 4x4 all-red bitmap. Encoded as PNG it is the served thumbnail, and it is also the image
     * stored in the cache test.
     */
    private fun bitmap() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun push(content: String) = PushService.onMessageReceived(mapOf("content" to content))

    @Test
    fun pushShowsNotificationWithThumbnailAndDeepLink() {
        logIn(server.url("/").toString())
        val image = server.url("/image.png").toString()
        // The queue holds the notification record naming the image, then the PNG bytes, then the
        // second push's record naming the same image.
        server.enqueue(MockResponse().setBody("""{"image":"$image"}"""))
        server.enqueue(MockResponse().setBody(Buffer().apply { bitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream()) }))
        server.enqueue(MockResponse().setBody("""{"image":"$image"}"""))
        val pageRef = """{"type":"standard__recordPage"}"""
        // targetPageRef carries JSON inside a string, so the page reference is quoted into the
        // content.
        push("""{"title":"New post","body":"Hello","sourceId":"0D5A","targetPageRef":${org.json.JSONObject.quote(pageRef)},"notificationId":"0ML1"}""")
        idleUntil { shown != null }
        val notification = shown!!
        assertEquals("push", notification.channelId)
        assertEquals("New post", title)
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(notification.getLargeIcon())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(StartActivity::class.java.name, intent.component?.className)
        assertEquals(pageRef, intent.getStringExtra(PAGE_REFERENCE_EXTRA_KEY))
        // The first request fetches notification 0ML1 through the connect REST API on the instance
        // URL.
        assertEquals("/services/data/v49.0/connect/notifications/0ML1", server.takeRequest().path)
        idleUntil { bellRefreshes == 1 }

        // An empty title gives the config's public name; without a page reference the source id
        // is the link; the same image now comes from the cache.
        push("""{"title":"","body":"Again","sourceId":"0D5B","notificationId":"0ML2"}""")
        idleUntil { title == "Community Playground" }
        assertNotNull(shown!!.getLargeIcon())
        assertTrue(shadowOf(shown!!.contentIntent).savedIntent.dataString!!.endsWith("/detail/0D5B"))
        // Three requests in all: two notification fetches and one image download, because the
        // second push reads the image from the cache.
        assertEquals(3, server.requestCount)

        // Another page reference replaces the first one's link and notification id.
        server.enqueue(MockResponse().setBody("{}"))
        // The "{}" queued just before is this push's record. It names no image, so no image
        // request follows.
        push("""{"title":"Other","body":"","sourceId":"0D5E","targetPageRef":"{}","notificationId":"0ML5"}""")
        idleUntil { title == "Other" }
        val other = shadowOf(shown!!.contentIntent).savedIntent
        assertEquals("{}" to "0ML5", other.getStringExtra(PAGE_REFERENCE_EXTRA_KEY) to other.getStringExtra(DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY))
    }

    @Test
    fun pushWithoutParsableContentShowsNothing() {
        // Three malformed pushes: no content key, content that is not JSON, and JSON without a
        // sourceId. Each must refresh the bell and log an error PushPayloadParsed event, and none
        // shows a notification.
        PushService.onMessageReceived(mapOf("other" to "x"))
        push("not json")
        push("""{"title":"no source id"}""")
        idleUntil { bellRefreshes == 3 }
        assertNull(shown)
        assertEquals(3, events(GlobalMarker.PushPayloadParsed).count { it.errorType?.name == "error" })
    }

    @Test
    fun notificationShowsWithoutThumbnailThatCannotBeHad() {
        logIn(server.url("/").toString())
        // A 404 for the notification record still shows the notification, without a large icon,
        // and logs a warn fetch event.
        server.enqueue(MockResponse().setResponseCode(404))
        push("""{"title":"Gone","body":"","sourceId":"0D5C","notificationId":"0ML3"}""")
        idleUntil { title == "Gone" }
        assertNull(shown!!.getLargeIcon())
        // This time the record names an image whose body is not an image, so decoding fails and
        // the icon is left out.
        server.enqueue(MockResponse().setBody("""{"image":"${server.url("/broken.png")}"}"""))
        server.enqueue(MockResponse().setBody("not an image"))
        push("""{"title":"Broken","body":"","sourceId":"0D5D","notificationId":"0ML4"}""")
        idleUntil { title == "Broken" }
        assertNull(shown!!.getLargeIcon())
        assertTrue(events(GlobalMarker.PushNotificationFetched).any { it.errorType?.name == "warn" })
        assertTrue(events(GlobalMarker.PushThumbnailImageLoaded).any { it.errorType?.name == "warn" })
    }

    @Test
    fun imageCacheExpiresAfterLifespanAndTrimsToMaxSize() = runBlocking {
        // Each call builds a new ImageCache for the current user, and use closes it, so every
        // block starts from what is stored on disk.
        val cache = { ImageCache(app, GlobalServices.markerScope, GlobalServices.userManager.user) }
        val uri = URI("https://images.example.com/a.png")
        cache().use { it.upsert(uri, bitmap()) }
        // The cache keeps its files in one subdirectory of cacheDir/imageCache, picked here with
        // single().
        val directory = File(app.cacheDir, "imageCache").listFiles()!!.single()
        // Backdating the stored timestamp by IMAGE_LIFESPAN makes the cache exactly that old when
        // written and older by the time the next cache opens, so its contents count as expired.
        File(directory, "cacheTimestamp.tmp").writeText((System.currentTimeMillis() - IMAGE_LIFESPAN).toString())
        cache().use {
            assertEquals(ImageCache.ImageCacheResult.CacheMiss, it.get(uri))
        }
        assertTrue(events(GlobalMarker.ImageCacheRemovingExpired).isNotEmpty())

        // Two filler files are added: 5 MiB (5 shl 20 bytes) last modified at 1000 ms, and 3 MiB
        // at 2000 ms. After the next cache stores an image, the 5 MiB file must be gone while the
        // 3 MiB one stays. Trimming therefore drops the least recently modified file first and
        // does not clear everything.
        val oldest = File(directory, "old.0").apply { writeBytes(ByteArray(5 shl 20)); setLastModified(1_000) }
        val older = File(directory, "older.0").apply { writeBytes(ByteArray(3 shl 20)); setLastModified(2_000) }
        cache().use {
            it.upsert(uri, bitmap())
            assertTrue(it.get(uri) is ImageCache.ImageCacheResult.InCache)
        }
        assertFalse(oldest.exists())
        assertTrue(older.exists())
    }
}
