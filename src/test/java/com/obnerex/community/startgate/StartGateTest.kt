/*
 * Runs the start gate twice. Without a stored community, it hands over to the playground picker
 * and finishes. With a community stored and no network, it opens nothing and shows the offline
 * text. Once a network callback reports a network, it forwards the incoming deep link's data and
 * extras to the web view activity. A broadcast of actionBackPressed finishes the gate, and
 * gateLifecycle records the last event of each step.
 */
package com.obnerex.community.startgate

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.obnerex.community.AppLauncher
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StartGateTest {

    @Test
    fun gateSelectsCommunityOrWaitsOnlineThenOpensIt() {
        val app = RuntimeEnvironment.getApplication()
        val selecting = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(PlaygroundSelectorActivity::class.java.name, AppLauncher.settle()?.component?.className)
        assertTrue(selecting.isFinishing)

        runBlocking { GlobalServices.playgroundManager.setCommunity(URI("https://c.test/s/"), URI("https://c.test"), "C") }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        val incoming = Intent(Intent.ACTION_VIEW, Uri.parse("https://c.test/s/topic")).putExtra("key", "value")
        val gate = Robolectric.buildActivity(StartActivity::class.java, incoming).setup().get()
        // The gate listens for actionBackPressed through a receiver registered as not exported, so
        // other apps cannot deliver that broadcast to it.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("actionBackPressed") && it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        // While offline, the gate starts nothing.
        assertNull(AppLauncher.settle())
        val offline = app.getString(R.string.splash_device_offline)
        assertTrue(offline in AppLauncher.texts(gate.window.decorView))

        // Calling onAvailable on every registered callback brings the gate online.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        val opened = AppLauncher.settle()!!
        assertEquals(CommunitiesWebviewActivity::class.java.name, opened.component?.className)
        // The web view gets the original data URI and extras unchanged.
        assertEquals(incoming.data, opened.data)
        assertEquals("value", opened.getStringExtra("key"))
        assertEquals(GateEvent.ON_GATE_REFRESH, GlobalServices.gateLifecycle.lastEvent)
        idleUntil { offline !in AppLauncher.texts(gate.window.decorView) }

        app.sendBroadcast(Intent("actionBackPressed"))
        idleUntil { gate.isFinishing }
        assertEquals(GateEvent.ON_GATE_BACK_PRESSED, GlobalServices.gateLifecycle.lastEvent)
    }
}
