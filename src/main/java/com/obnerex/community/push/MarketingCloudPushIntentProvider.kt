package com.obnerex.community.push

import android.app.PendingIntent
import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.deeplink.pendingIntent
import com.salesforce.marketingcloud.notifications.NotificationLaunchIntentProvider
import com.salesforce.marketingcloud.notifications.NotificationMessage

/**
 * Opens a marketing push in the app: at the message's URL when it has one, otherwise at
 * the app's start.
 */
class MarketingCloudPushIntentProvider : NotificationLaunchIntentProvider {
    override fun getNotificationPendingIntent(context: Context, message: NotificationMessage): PendingIntent {
        // The link stays null when the message has no URL, and the pending intent is built from
        // that null link.
        val deepLink = message.url?.let {
            // The message URL is resolved through the managed URL manager and tagged as coming
            // from a notification.
            DeepLink.Location(GlobalServices.managedUrlManager.resolve(it), Source.Notification)
        }
        return deepLink.pendingIntent(context)
    }
}
