package com.obnerex.community.push

import android.content.Context
import android.content.Intent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.parseNotificationId

/**
 * Marks the notification that this intent was opened from as read; does nothing for an intent
 * that no notification sent.
 */
suspend fun Intent?.markNotificationAsRead(context: Context) {
    // A null intent, or one carrying no notification id, returns here without contacting the
    // updater.
    val notificationId = parseNotificationId() ?: return
    GlobalServices.notificationStatusUpdater.markRead(context, notificationId)
}
