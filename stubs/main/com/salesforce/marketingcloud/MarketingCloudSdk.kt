// Stand-in for the marketing push SDK and its server: init checks the config and builds the
// SDK's managers, which keep the device registration on the device and show the pushes that the
// push app sends.
package com.salesforce.marketingcloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.salesforce.marketingcloud.messages.RegionMessageManager
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.registration.RegistrationManager
import java.net.URI
import java.util.UUID

class MarketingCloudSdk private constructor(context: Context, config: MarketingCloudConfig) {

    val pushMessageManager = PushMessageManager(context, config.notificationCustomizationOptions)
    val registrationManager = RegistrationManager(context)
    val regionMessageManager = RegionMessageManager(context, config.geofencingEnabled)

    /**
     * Told how [init] went.
     */
    fun interface InitializationListener {
        fun complete(status: InitializationStatus)
    }

    companion object {
        internal const val PREFERENCES = "marketing_cloud_sdk"

        private val lock = Any()
        private var instance: MarketingCloudSdk? = null
        private val pending = mutableListOf<(MarketingCloudSdk) -> Unit>()

        /**
         * Checks [config] and builds the SDK, then tells [listener] and runs the blocks that
         * [requestSdk] queued. A config without a UUID application id, an access token or an
         * absolute http(s) server URL fails the init.
         */
        @JvmStatic
        fun init(context: Context, config: MarketingCloudConfig, listener: InitializationListener) {
            val appContext = context.applicationContext ?: context
            val sdk = try {
                UUID.fromString(config.applicationId)
                require(config.accessToken.isNotBlank()) { "The access token is empty" }
                val server = URI(config.marketingCloudServerUrl)
                require(server.scheme in setOf("http", "https") && server.host != null) {
                    "The server URL is not an absolute http(s) URL: ${config.marketingCloudServerUrl}"
                }
                MarketingCloudSdk(appContext, config)
            } catch (throwable: Throwable) {
                listener.complete(InitializationStatus(InitializationStatus.Status.FAILED, exception = throwable))
                return
            }

            // Geofence messages need the location service and the user's location permission.
            val locationsError = config.geofencingEnabled &&
                appContext.getSystemService(Context.LOCATION_SERVICE) !is LocationManager
            val messagingPermissionError = config.geofencingEnabled &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            val status = if (locationsError || messagingPermissionError) {
                InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY
            } else {
                InitializationStatus.Status.SUCCESS
            }

            val queued = synchronized(lock) {
                instance = sdk
                pending.toList().also { pending.clear() }
            }
            listener.complete(InitializationStatus(status, locationsError, messagingPermissionError))
            queued.forEach { it(sdk) }
        }

        /**
         * Runs [block] with the SDK now if it is initialised, or queues it until [init] succeeds.
         */
        @JvmStatic
        fun requestSdk(block: (MarketingCloudSdk) -> Unit) {
            val sdk = synchronized(lock) {
                instance ?: run {
                    pending += block
                    null
                }
            }
            sdk?.let(block)
        }
    }
}
