/*
 * Handles incoming push data from the SDK's push interface and either forwards it to Marketing
 * Cloud or turns it into a system notification. onPushMessageReceived launches on the global scope
 * and marks receipt. For non-marketing pushes it parses the "content" JSON into a Payload, then
 * present asks the drawer manager to post a Push-channel notification whose builder is filled by
 * presentNotification. Parsing is bracketed by start/end markers, with endError on any failure.
 * Both branches finish by broadcasting a notification-bell refresh. The drawer manager is resolved
 * from its Lazy only when a notification is actually presented.
 */
package com.obnerex.community.push

import android.app.Application
import android.content.Intent
import androidx.core.app.NotificationCompat

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.RequestCodes
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.deeplink.pendingIntent
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.endError
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.start
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

import kotlinx.coroutines.coroutineScope

class PushPresenter(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val lazyUserManager: Lazy<UserManager>,
    private val lazyDrawerManager: Lazy<DrawerManager>,
    markerScope: MarkerScope<GlobalMarker>
) : PushNotificationInterface, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Shares this presenter's marker scope and receives the user manager still wrapped in Lazy.
     */
    private val thumbnailBitmapLoader = ThumbnailBitmapLoader(application, lazyUserManager, markerScope)

    private val Map<String, String>.isMarketingCloudPush: Boolean
        get() = PushMessageManager.isMarketingCloudPush(this)

    override fun onPushMessageReceived(data: Map<String, String>) {
        // Work runs in a launched coroutine, so onPushMessageReceived returns before any parsing
        // or posting happens.
        GlobalServices.globalLaunch {
            // marketing pushes are handed to that SDK as-is; only other pushes are parsed
            // and shown here.
            if (data.isMarketingCloudPush) {
                mark(GlobalMarker.PushReceived)
                MarketingCloudSdk.requestSdk { sdk ->
                    sdk.pushMessageManager.handleMessage(data)
                }
            } else {
                mark(GlobalMarker.PushReceived)
                try {
                    start(GlobalMarker.PushPayloadParsed)
                    // A missing key makes requireNotNull throw IllegalArgumentException with this
                    // message, which the catch below reports as a failed parse.
                    val payloadString = requireNotNull(data["content"]) {
                        "Push JSON is missing the top-level key 'content'."
                    }
                    val payload = parsePayload(payloadString)
                    end(GlobalMarker.PushPayloadParsed) {
                        GlobalServices.logger.i("Push payload parsed: $payload")
                    }
                    // Presenting happens inside the same try, so an exception while posting the
                    // notification is also caught and logged by the handler below.
                    present(payload)
                } catch (throwable: Throwable) {
                    endError(GlobalMarker.PushPayloadParsed) {
                        GlobalServices.logger.e("Failed to parse the push payload", throwable)
                    }
                }
            }
            // The broadcast sits outside both the if/else and the try, so it is sent for marketing
            // pushes, shown pushes and failed parses alike.
            application.sendBroadcast(Intent("com.salesforce.REFRESH_NOTIFICATION_BELL"))
        }
    }

    private suspend fun present(payload: Payload): DrawerManager = coroutineScope {
        lazyDrawerManager.value.apply {
            // The lambda calls presentNotification, an extension on NotificationCompat.Builder, so
            // it fills whatever builder notify hands it.
            notify(RequestCodes.tempRequestCode, DrawerManager.Channel.Push) {
                presentNotification(payload)
            }
            // Qualified with this@PushPresenter because inside apply the receiver is the
            // DrawerManager, and the presenter's marker scope is the one meant.
            this@PushPresenter.mark(GlobalMarker.PushOsNotificationShown)
        }
    }

    private fun getDeepLink(payload: Payload): DeepLink {
        // A payload with a targetPageRef gets a page-reference link. Without one, the link is
        // built from sourceId. Both are tagged Source.Notification.
        return if (payload.targetPageRef != null) {
            GlobalServices.deepLinkManager.createPageRef(payload.targetPageRef, Source.Notification)
        } else {
            GlobalServices.deepLinkManager.create(payload.sourceId, Source.Notification)
        }
    }

    /**
     * An empty title such as "" falls back to facade.public.name. ifEmpty does not replace a blank
     * title like " ".
     */
    private fun getNonEmptyTitle(payload: Payload) =
        payload.title.ifEmpty { facade.public.name }

    /**
     * Fills in the notification of [payload]; a tap opens its deep link. The thumbnail is left out
     * when it cannot be loaded.
     */
    private suspend fun NotificationCompat.Builder.presentNotification(payload: Payload) {
        setContentTitle(getNonEmptyTitle(payload))
        setContentText(payload.body)
        setContentIntent(getDeepLink(payload).pendingIntent(application, payload.notificationId))
        // When the loader returns null, setLargeIcon is skipped and the notification is shown
        // without a large icon.
        thumbnailBitmapLoader.loadFromId(payload.notificationId)?.let { setLargeIcon(it) }
    }
}
