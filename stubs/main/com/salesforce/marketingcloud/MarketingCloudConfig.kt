// Stand-in for the marketing push SDK: the settings that MarketingCloudSdk.init is given.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(
    val applicationId: String,
    val accessToken: String,
    val marketingCloudServerUrl: String,
    val mid: String?,
    val analyticsEnabled: Boolean,
    val geofencingEnabled: Boolean,
    val notificationCustomizationOptions: NotificationCustomizationOptions
) {

    class Builder internal constructor() {
        private var applicationId = ""
        private var accessToken = ""
        private var marketingCloudServerUrl = ""
        private var mid: String? = null
        private var analyticsEnabled = false
        private var geofencingEnabled = false
        private var notificationCustomizationOptions: NotificationCustomizationOptions? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setAccessToken(accessToken: String) = apply { this.accessToken = accessToken }

        fun setMarketingCloudServerUrl(url: String) = apply { marketingCloudServerUrl = url }

        fun setMid(mid: String?) = apply { this.mid = mid }

        fun setAnalyticsEnabled(enabled: Boolean) = apply { analyticsEnabled = enabled }

        fun setGeofencingEnabled(enabled: Boolean) = apply { geofencingEnabled = enabled }

        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) =
            apply { notificationCustomizationOptions = options }

        /**
         * Without notification options, pushes show the app's icon and open nothing.
         */
        fun build(context: Context): MarketingCloudConfig = MarketingCloudConfig(
            applicationId,
            accessToken,
            marketingCloudServerUrl,
            mid,
            analyticsEnabled,
            geofencingEnabled,
            notificationCustomizationOptions
                ?: NotificationCustomizationOptions.create(context.applicationInfo.icon, null, null)
        )
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
