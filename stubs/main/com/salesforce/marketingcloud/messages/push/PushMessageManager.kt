// Stand-in for the marketing push SDK: takes the pushes of the push app and shows them as
// notifications.
package com.salesforce.marketingcloud.messages.push

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationMessage

class PushMessageManager internal constructor(
    private val context: Context,
    private val options: NotificationCustomizationOptions
) {

    private val preferences =
        context.getSharedPreferences(MarketingCloudSdk.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Shows a push of the push app as a notification; returns false, showing nothing, for any
     * other push.
     */
    fun handleMessage(data: Map<String, String>): Boolean {
        if (!isMarketingCloudPush(data)) return false
        val message = NotificationMessage(
            id = data.getValue(MESSAGE_ID_KEY),
            title = data[TITLE_KEY].orEmpty(),
            alert = data[ALERT_KEY].orEmpty(),
            url = data[URL_KEY]
        )
        val channelId = options.channelIdProvider?.getNotificationChannelId(context, message)
            ?: defaultChannelId()
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(options.smallIconResId)
            .setContentTitle(message.title)
            .setContentText(message.alert)
            .setContentIntent(options.launchIntentProvider?.getNotificationPendingIntent(context, message))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(message.id, NOTIFICATION_ID, notification)
        return true
    }

    /**
     * Keeps the token that the push app sends this device's pushes to.
     */
    fun setPushToken(token: String) {
        preferences.edit().putString(PUSH_TOKEN_KEY, token).apply()
    }

    private fun defaultChannelId(): String {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(DEFAULT_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Marketing")
                .build()
        )
        return DEFAULT_CHANNEL_ID
    }

    companion object {
        /** Every push of the push app carries its message id under this key. */
        const val MESSAGE_ID_KEY = "_mcMessageId"
        const val TITLE_KEY = "title"
        const val ALERT_KEY = "alert"
        const val URL_KEY = "url"

        private const val PUSH_TOKEN_KEY = "pushToken"
        private const val DEFAULT_CHANNEL_ID = "marketing_cloud_default"
        private const val NOTIFICATION_ID = 0

        @JvmStatic
        fun isMarketingCloudPush(data: Map<String, String>): Boolean = data.containsKey(MESSAGE_ID_KEY)
    }
}
