// Stand-in for the marketing push SDK: the geofence messages that the push app sends when the
// device enters a region.
package com.salesforce.marketingcloud.messages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.salesforce.marketingcloud.MarketingCloudSdk

class RegionMessageManager internal constructor(
    private val context: Context,
    private val geofencingEnabled: Boolean
) {

    private val preferences =
        context.getSharedPreferences(MarketingCloudSdk.PREFERENCES, Context.MODE_PRIVATE)

    val isGeofenceMessagingEnabled: Boolean
        get() = preferences.getBoolean(GEOFENCE_KEY, false)

    /**
     * Turns geofence messages on; this fails (returns false) when the config has geofencing off or
     * the user has not granted the fine location permission.
     */
    fun enableGeofenceMessaging(): Boolean {
        if (!geofencingEnabled ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return preferences.edit().putBoolean(GEOFENCE_KEY, true).commit()
    }

    private companion object {
        const val GEOFENCE_KEY = "geofenceMessagingEnabled"
    }
}
