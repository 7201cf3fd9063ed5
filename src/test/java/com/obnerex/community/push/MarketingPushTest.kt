/*
 * Starts the app with a config that enables marketing push and follows the marketing path through.
 * The manager registers with a contact key built from the device id. Firebase gets its own app and
 * a push token for the configured sender. After login, the key switches to the user and org ids. A
 * marketing push then becomes a notification that opens its URL, and the location permission flow
 * turns on geofence messaging in the marketing SDK.
 */
package com.obnerex.community.push

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MarketingCloudManager
import com.obnerex.community.app.MarketingCloudManager.Status.Registered
import com.salesforce.androidsdk.push.PushService
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The app started with a config that has marketing push. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MarketingPushTest {

    @Test
    fun marketingPushRegistersDeviceAndShowsItsPushes() {
        val mapper = jacksonObjectMapper()
        // The shipped facade.json is read as a tree, and only its features node gets the
        // marketingCloud object from MARKETING_CLOUD; the rest of the config stays as shipped.
        val facade = mapper.readTree(File("src/main/res/raw/facade.json")) as ObjectNode
        (facade["features"] as ObjectNode).set<JsonNode>("marketingCloud", mapper.readTree(MARKETING_CLOUD))
        // With LazyLoad.ON, Robolectric creates the application only when it is first asked for.
        // The config is swapped here, before getApplication is called below.
        GlobalServices.testableFacade.replace { mapper.treeToValue(facade, AndroidFacade3::class.java) }
        val app = RuntimeEnvironment.getApplication()
        val manager = GlobalServices.marketingCloudManager
        // runCatching lets the wait go on while reading status throws; it ends once status is
        // Registered.
        idleUntil { runCatching { manager.status }.getOrNull() is Registered }
        // Before login, the contact key is "community:" followed by the SDK device id.
        assertEquals("community:${GlobalServices.sdkManager.deviceId}", (manager.status as Registered).contactKey)
        assertEquals("1:42:android:push", FirebaseApp.getInstance("MarketingCloudSdk").options.applicationId)
        // The stored push token must be the one Firebase Instance ID gives for the config's
        // serverToken value as sender and "FCM" as scope.
        assertEquals(
            FirebaseInstanceId.getInstance().getToken("sender42", "FCM"),
            app.getSharedPreferences("marketing_cloud_sdk", Context.MODE_PRIVATE).getString("pushToken", null)
        )

        logIn("https://community.example.com/")
        manager.updateContactKey()
        // After login the key is userId_orgId: logIn signs in user 005U of org 00DO, which gives
        // "005U_00DO".
        assertEquals("005U_00DO", (manager.status as Registered).contactKey)

        // A marketing push goes to the marketing SDK, which shows it and opens its URL in the app.
        PushService.onMessageReceived(mapOf("_mcMessageId" to "m1", "title" to "Sale", "url" to "https://community.example.com/s/sale"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification's content intent carries the push's url as its data.
        assertEquals("https://community.example.com/s/sale", shadowOf(notification.contentIntent).savedIntent.dataString)

        // Geofencing: the permission is asked for, and the granted result enables it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.registerForGeofencePushIfNeeded(activity)
        val request = shadowOf(activity).lastRequestedPermission
        // The manager must ask with its own request code and include fine location among the
        // permissions.
        assertEquals(MarketingCloudManager.REQUEST_LOCATION_PERMISSIONS, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The result is handed straight to a webview activity that is only created, not set up.
        // Its handler must turn on geofence messaging.
        Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(2) // PERMISSION_GRANTED is 0
        )
        var enabled = false
        // enabled is read right after requestSdk returns, so the check needs the callback to have
        // run by then.
        MarketingCloudSdk.requestSdk { enabled = it.regionMessageManager.isGeofenceMessagingEnabled }
        assertTrue(enabled)
    }
}

/**
 * Shared with MarketingTokenRetryTest. The firebase part gives the Firebase app id and the token
 * sender (serverToken); pushApp holds the marketing app settings.
 */
const val MARKETING_CLOUD = """{"firebase": {"serverToken": "sender42", "applicationId": "1:42:android:push", "apiKey": "k",
  "projectId": "p"}, "pushApp": {"appId": "6f1c2a8e-0000-4000-8000-000000000042", "accessToken": "t",
  "serverUrl": "https://push.example.com/", "mid": "42"}}"""
