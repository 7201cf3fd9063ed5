/*
 * First checks that the shipped config leaves marketing push NotPresent. It then builds a manager
 * from MARKETING_CLOUD while offline. Each failed Firebase token fetch is logged as a warn event
 * and retried no sooner than one second later, and the status stays Registering. Once the network
 * returns, the fetch succeeds and the manager registers.
 */
package com.obnerex.community.push

import android.net.ConnectivityManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.MarketingCloudManager
import com.obnerex.community.app.MarketingCloudManager.Status
import com.obnerex.community.marker.GlobalMarker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started with the shipped config, which has no marketing push. */
@RunWith(RobolectricTestRunner::class)
class MarketingTokenRetryTest {

    @Test
    fun withoutConfigNotPresentAndTokenFetchRetriesIoFailures() {
        val app = RuntimeEnvironment.getApplication()
        idleUntil { runCatching { GlobalServices.marketingCloudManager.status }.getOrNull() == Status.NotPresent }

        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)
        // With no active network, the Firebase token fetch throws IOException, which is the
        // failure being retried.
        connectivity.setActiveNetworkInfo(null)
        val manager = with(GlobalServices) {
            MarketingCloudManager(app, sdkManager, userManager, jacksonObjectMapper().readValue(MARKETING_CLOUD), markerScope)
        }
        val job = GlobalServices.globalLaunch { manager.initIfNeeded() }
        // fetches reads the stored events anew on each call, so the waits below see new attempts.
        val fetches = { events(GlobalMarker.MarketingCloudFirebaseTokenReceived) }
        idleUntil { fetches().size == 2 }
        val (first, second) = fetches()
        assertEquals(listOf("warn", "warn"), listOf(first, second).map { it.errorType?.name })
        // At least 1000 ms must pass between the end of one attempt and the start of the next.
        assertTrue(second.startTime - first.endTime >= 1000)
        assertEquals(Status.Registering, manager.status)

        // Restoring the saved network lets the next attempt succeed, and that attempt is logged as
        // info.
        connectivity.setActiveNetworkInfo(network)
        idleUntil { job.isCompleted }
        assertEquals("info", fetches().last().errorType?.name)
        assertTrue(manager.status is Status.Registered)
    }
}
