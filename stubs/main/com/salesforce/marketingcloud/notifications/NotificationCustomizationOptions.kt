// Stand-in for the marketing push SDK: how the SDK's push notifications look and what they
// open.
package com.salesforce.marketingcloud.notifications

import android.app.PendingIntent
import android.content.Context

class NotificationCustomizationOptions private constructor(
    val smallIconResId: Int,
    val launchIntentProvider: NotificationLaunchIntentProvider?,
    val channelIdProvider: NotificationChannelIdProvider?
) {
    companion object {
        /**
         * Without a launch intent provider a notification opens nothing; without a channel id
         * provider it goes to the SDK's own channel.
         */
        @JvmStatic
        fun create(
            smallIconResId: Int,
            launchIntentProvider: NotificationLaunchIntentProvider?,
            channelIdProvider: NotificationChannelIdProvider?
        ): NotificationCustomizationOptions =
            NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider)
    }
}

/**
 * Gives the intent that a tap on the notification of [message] sends.
 */
fun interface NotificationLaunchIntentProvider {
    fun getNotificationPendingIntent(context: Context, message: NotificationMessage): PendingIntent?
}

/**
 * Gives the notification channel that the notification of [message] is posted to.
 */
fun interface NotificationChannelIdProvider {
    fun getNotificationChannelId(context: Context, message: NotificationMessage): String
}
