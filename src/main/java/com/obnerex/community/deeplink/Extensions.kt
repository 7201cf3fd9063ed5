/*
 * Builds and reads the intents that open a deep link from a notification. The pending intent
 * always targets StartActivity, and the link goes in either as a data URI with ACTION_VIEW or as a
 * page reference extra, along with the notification id and the link's source. On return,
 * parseNotificationId gives the notification id back only when the deep link manager parses the
 * intent as coming from a notification.
 */
package com.obnerex.community.deeplink

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.RequestCodes
import com.obnerex.community.startgate.StartActivity
import com.obnerex.community.uri.UrlLocation

const val DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY = "deepLinkNotificationId"
const val PAGE_REFERENCE_EXTRA_KEY = "pageReference"

/**
 * A null receiver is allowed. It yields an intent with no data and no action, tagged with
 * Source.Unknown.
 */
fun DeepLink?.pendingIntent(context: Context, notificationId: String? = null): PendingIntent {
    val intent = Intent(context, StartActivity::class.java).apply {
        data = when (this@pendingIntent) {
            // Page references carry no URI. They travel in the extra set below instead. For a
            // Location, External uses its raw data string, and the other variants use the string
            // form of their managed URL.
            null, is DeepLink.PageRef -> null
            is DeepLink.Location -> Uri.parse(when (val location = this@pendingIntent.location) {
                is UrlLocation.Managed.External -> location.data
                is UrlLocation.Managed.ExternalBrowser -> location.managedUrl.value.toString()
                is UrlLocation.Managed.InAppBrowser -> location.managedUrl.value.toString()
                is UrlLocation.Managed.WithinApp -> location.managedUrl.value.toString()
            })
        }
        if (data != null) {
            action = Intent.ACTION_VIEW
        }
        // A page-reference intent has no data but still gets ACTION_VIEW. Only a null link leaves
        // the action unset.
        if (this@pendingIntent is DeepLink.PageRef) {
            putExtra(PAGE_REFERENCE_EXTRA_KEY, pageRef)
            action = Intent.ACTION_VIEW
        }
        putExtra(DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY, notificationId)
        if (extras != null) putExtra(DEEP_LINK_SOURCE_EXTRA_KEY, (this@pendingIntent?.source ?: Source.Unknown) as Parcelable)
    }
    // From Android 12 (API 31) a PendingIntent must declare mutability. Every version replaces the
    // extras of a matching pending intent, so it opens the latest link.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }
    return PendingIntent.getActivity(context, RequestCodes.tempRequestCode, intent, flags)
}

/**
 * Returns null for a null intent, for an intent the manager cannot parse, or for any source other
 * than Source.Notification.
 */
fun Intent?.parseNotificationId(deepLinkManager: DeepLinkManager = GlobalServices.deepLinkManager): String? {
    this ?: return null
    val deepLink = deepLinkManager.parse(this) ?: return null
    if (deepLink.source == Source.Notification) {
        return getStringExtra(DEEP_LINK_NOTIFICATION_ID_EXTRA_KEY)
    }
    return null
}
