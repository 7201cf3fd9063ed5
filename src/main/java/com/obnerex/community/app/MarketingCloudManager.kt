/*
 * Sets up the Marketing Cloud push SDK when a marketing config is given, registers this device's
 * push token and contact key with it, and turns on geofence messaging once location permission is
 * granted. initIfNeeded has to run first: it sets status, starts a separately named Firebase app
 * and the SDK, fetches the FCM token with retries, and then calls updateContactKey, which is where
 * status becomes Registered. Each outcome is reported as a GlobalMarker through the delegated
 * MarkerScope. registerForGeofencePushIfNeeded and handlePermissionsResult work as a pair around
 * the Android runtime permission request.
 */
package com.obnerex.community.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.obnerex.community.R
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.endError
import com.obnerex.community.marker.endWarn
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.marker.start
import com.obnerex.community.push.MarketingCloudPushIntentProvider
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.obnerex.facade.dsl.v3.facade.features.MarketingCloud
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen

/**
 * Through class delegation, calls such as mark, start and endError inside this class go to the
 * markerScope passed in.
 */
class MarketingCloudManager(
    private val application: Application,
    private val sdkManager: CommunitySDKManager,
    private val userManager: UserManager,
    private val marketingCloud: MarketingCloud?,
    markerScope: MarkerScope<GlobalMarker>
): MarkerScope<GlobalMarker> by markerScope {

    /**
     * Reading this before initIfNeeded has run throws, because it is lateinit. It becomes
     * Registering or NotPresent during init, and Registered only later, from inside the SDK
     * callback in updateContactKey.
     */
    lateinit var status: Status
        private set

    companion object {
        /**
         * The same code is sent with the permission request and checked in
         * handlePermissionsResult, so both places must use this one constant.
         */
        const val REQUEST_LOCATION_PERMISSIONS = 36693
    }

    /**
     * This suspends until the token flow finishes. Since IOExceptions are retried with no attempt
     * limit, it may not return for a long time while the network keeps failing.
     */
    suspend fun initIfNeeded() {
        if (marketingCloud != null) {
            status = Status.Registering

            // A named Firebase app is used so the marketing project config stays apart from
            // the default Firebase app.
            FirebaseApp.initializeApp(application, getFirebaseOptions(marketingCloud), "MarketingCloudSdk")
            MarketingCloudSdk.init(
                application,
                getMarketingCloudConfig(marketingCloud),
                MarketingCloudSdk.InitializationListener { initStatus: InitializationStatus ->
                    runBlocking {
                        when (initStatus.status()) {
                            InitializationStatus.Status.SUCCESS ->
                                mark(GlobalMarker.MarketingCloudInitialized)

                            InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY -> {
                                markWarn(GlobalMarker.MarketingCloudInitializedWithDegradedFunctionality) {
                                    // The order of the checks matters: if both flags are set, the
                                    // location message is the one reported.
                                    val errorReason = when {
                                        initStatus.locationsError() -> "Error initializing marketing location manager"
                                        initStatus.messagingPermissionError() -> "User disabled location permission"
                                        else -> "Error initializing marketing"
                                    }
                                    setErrorReason(errorReason)
                                }
                            }

                            InitializationStatus.Status.FAILED -> {
                                markError(GlobalMarker.MarketingCloudInitializationFailed) {
                                    // When the SDK reports no exception, a placeholder Throwable
                                    // is used so the failure marker still carries a reason.
                                    val rootError: Throwable = initStatus.unrecoverableException()
                                        ?: Throwable("No exception thrown")
                                    setErrorReason(rootError)
                                }
                            }
                        }
                    }
                },
            )

            // Each retry runs this block again from the top, so the start marker is issued again
            // on every attempt. A null token ends with an error marker and completes the flow
            // without a retry.
            flow<Unit> {
                start(GlobalMarker.MarketingCloudFirebaseTokenReceived)
                FirebaseInstanceId.getInstance().getToken(
                    marketingCloud.firebase.serverToken,
                    "FCM"
                )?.let { fcmToken ->
                    end(GlobalMarker.MarketingCloudFirebaseTokenReceived)
                    MarketingCloudSdk.requestSdk {
                        it.pushMessageManager.setPushToken(fcmToken)
                    }
                } ?: endError(GlobalMarker.MarketingCloudFirebaseTokenReceived)
            }.retryWhen { cause, attempt ->
                // I/O failures are retried with backoff; any other failure stops the token fetch
                if (cause is IOException) {
                    endWarn(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                        setErrorReason(cause)
                    }
                    // Waits for the time given by exponentialBackoff, called with the attempt
                    // (which starts at 0), 1000L and 300000L, before the next try.
                    delay(exponentialBackoff(attempt, 1000L, 300000L))
                    true
                } else {
                    endError(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                        setErrorReason(cause)
                    }
                    // Returning false rethrows cause from collect. initIfNeeded then throws, and
                    // updateContactKey is never reached.
                    false
                }
            }.collect()

            // The contact key is set only after the token step has finished.
            updateContactKey()
        } else {
            markWarn(GlobalMarker.MarketingCloudInitialized) {
                setErrorReason("marketing is not configured")
            }
            // With no marketing config, every other public method here does nothing, since
            // each checks marketingCloud first.
            status = Status.NotPresent
        }
    }

    /**
     * Does nothing if geofence messaging is already on. Without fine location permission it only
     * asks for it, and enabling is left to handlePermissionsResult. With the permission already
     * held, it enables messaging at once.
     */
    fun registerForGeofencePushIfNeeded(activity: Activity) {
        if (marketingCloud != null) {
            MarketingCloudSdk.requestSdk {
                val enabled = it.regionMessageManager.isGeofenceMessagingEnabled
                if (!enabled) {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // From Android 10 (Q), background location is a separate permission, so it
                        // is requested together with fine location.
                        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_LOCATION_PERMISSIONS)
                    } else {
                        it.regionMessageManager.enableGeofenceMessaging()
                    }
                }
            }
        }
    }

    /**
     * Meant to receive the activity's permission result. Other request codes are ignored, and
     * every requested permission must be granted, so on Q and later a denied background permission
     * alone keeps geofencing off.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (marketingCloud != null) {
            // A cancelled request gives an empty array, which grants nothing.
            if (requestCode == REQUEST_LOCATION_PERMISSIONS && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                MarketingCloudSdk.requestSdk { it.regionMessageManager.enableGeofenceMessaging() }
            }
        }
    }

    /**
     * Guest keys look like "community:" followed by the SDK device id. Logged-in keys join the
     * user and org ids, so user 42 in org 7 gives "42_7". This runs again after init whenever the
     * caller invokes it, for example after login.
     */
    fun updateContactKey() {
        if (marketingCloud != null) {
            MarketingCloudSdk.requestSdk {
                val registrationManager = it.registrationManager
                when (val user = userManager.user) {
                    is User.LoggedIn ->
                        registrationManager.edit()
                            .setContactKey("${user.userAccount.userId}_${user.userAccount.orgId}")
                            .commit()
                    is User.Guest ->
                        registrationManager.edit()
                            .setContactKey("community:${sdkManager.deviceId}")
                            .commit()
                }

                // Set inside the requestSdk callback, so status changes when the SDK runs the
                // block, not when updateContactKey returns. contactKey is read back after the
                // commit above, and the !! throws if it is null.
                status = Status.Registered(
                    registrationManager.deviceId,
                    registrationManager.contactKey!!
                )
            }
        }
    }

    /**
     * Only the app id, API key and project id are copied into the options for the named Firebase
     * app.
     */
    private fun getFirebaseOptions(marketingCloud: MarketingCloud): FirebaseOptions =
        FirebaseOptions.Builder()
            .setApplicationId(marketingCloud.firebase.applicationId)
            .setApiKey(marketingCloud.firebase.apiKey)
            .setProjectId(marketingCloud.firebase.projectId)
            .build()

    /**
     * The app id and server URL are turned into strings here. Notifications use the
     * ic_push_notification icon and MarketingCloudPushIntentProvider.
     */
    private fun getMarketingCloudConfig(marketingCloud: MarketingCloud): MarketingCloudConfig =
        MarketingCloudConfig.builder()
            .setApplicationId(marketingCloud.pushApp.appId.toString())
            .setAccessToken(marketingCloud.pushApp.accessToken)
            .setMarketingCloudServerUrl(marketingCloud.pushApp.serverUrl.toString())
            .setMid(marketingCloud.pushApp.mid)
            .setAnalyticsEnabled(true)
            .setGeofencingEnabled(true)
            .setNotificationCustomizationOptions(
                NotificationCustomizationOptions.create(
                    R.drawable.ic_push_notification,
                    MarketingCloudPushIntentProvider(),
                    null
                )
            )
            .build(application)

    /**
     * Registering means init is in progress, NotPresent means no marketing config was given, and
     * Registered holds the ids read back from the SDK.
     */
    sealed class Status {
        object Registering: Status()
        object NotPresent: Status()
        data class Registered(val deviceId: String, val contactKey: String): Status()
    }
}
