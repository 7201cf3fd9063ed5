package com.obnerex.community.drawer

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnerex.community.R

/**
 * Posts the app's notifications to the notification drawer, each on its [Channel].
 */
class DrawerManager(private val context: Context) {

    /**
     * The id names the channel in the system, so changing it creates a new channel rather than
     * updating this one.
     */
    enum class Channel(val id: String, @StringRes val nameRes: Int, val importance: Int) {
        Push("push", R.string.notification_channel_push, NotificationManagerCompat.IMPORTANCE_HIGH)
    }

    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Creates the notification channels; creating one again only updates its name.
     */
    fun install() {
        for (channel in Channel.entries) {
            notificationManager.createNotificationChannel(
                NotificationChannelCompat.Builder(channel.id, channel.importance)
                    .setName(context.getString(channel.nameRes))
                    .build()
            )
        }
    }

    /**
     * Posts the notification that [fill] fills in on [channel]; a notification posted with the
     * same [code] replaces it.
     */
    suspend fun notify(code: Int, channel: Channel, fill: suspend NotificationCompat.Builder.() -> Unit) {
        // install must have created the channel first. On Android 8 and later, a notification on a
        // missing channel is not shown.
        val builder = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setAutoCancel(true)
        // fill runs after these defaults, so it can override the icon and auto-cancel.
        builder.fill()
        notificationManager.notify(code, builder.build())
    }
}
