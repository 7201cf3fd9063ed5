/*
 * Opens the community screen as a guest through CommunityScreenRig and checks its web view
 * behaviour. The start page loads behind the splash, with the expected clients and interfaces set,
 * and an old WebView user agent brings an update toast. Links are routed by kind, back walks the
 * history before reaching the gate, and saved state restores the last URL over a deep link. The
 * file chooser and the geolocation prompt go through permission requests, and most steps end with
 * idle or idleUntil because results arrive on the main looper.
 */
package com.obnerex.community.communityscreen

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient.FileChooserParams
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.startgate.GateEvent
import com.obnerex.community.uri.ManagedUrlPatterns
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.AbsoluteUrlPattern
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.RelativeUrlPattern
import com.obnerex.community.uri.checkAllowListSubdomain
import com.obnerex.community.webview.CommunityWebChromeClient
import com.obnerex.community.webview.CommunityWebViewClient
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommunityScreenGuestTest : CommunityScreenRig() {

    @Test
    fun guestGetsStartPageBehindSplashUntilBootstrapped() {
        open()
        // Dismissing the splash and logging the injected interfaces both happen after loading, so
        // both are awaited together.
        idleUntil { screen.viewModel.experience.value == Experience.SplashDismissed && logged("Injected Nimbus JavaScript interfaces") }
        assertEquals(url("/s/").toString(), shadowOf(webView).lastLoadedUrl)
        assertEquals(Experience.Splash, splashAtBootstrap)
        assertTrue(shadowOf(webView).webViewClient is CommunityWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is CommunityWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("_NativeBridge") is BridgeJsInterface)
        // For a guest, refreshIfNeeded(true) returns false.
        assertFalse(runBlocking { screen.sessionRefreshManager.refreshIfNeeded(true) })
    }

    @Test
    fun oldWebViewTellsUserToUpdate() {
        // A Chrome 54 user agent brings the update toast; the override is reset at the end so
        // later tests get the default.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/54.0.2840.85 Mobile")
        open()
        idleUntil { logged("CommunityWebkitUpgradeShown") }
        assertEquals("Update Android System WebView to use the community.", ShadowToast.getTextOfLatestToast())
        RoboWebSettings.setDefaultUserAgentOverride(null)
    }

    @Test
    fun linksRouteByKind() {
        open()
        val client = shadowOf(webView).webViewClient
        val started = { shadowOf(app).nextStartedActivity }
        // A page on the community stays in the web view: not taken over, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, url("/s/topic/1").toString()))
        assertNull(started())

        // An outside https link is taken over and opened in a custom tab, recognised by its
        // session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://o.example.org/p"))
        idle()
        assertTrue(started().run { dataString == "https://o.example.org/p" && hasExtra("android.support.customtabs.extra.SESSION") })
        // A relative pattern /out sends matching community URLs to ACTION_VIEW with the URL as
        // data.
        GlobalServices.managedUrlSource.current = ManagedUrlPatterns(emptyList(), emptyList(), listOf(RelativeUrlPattern("/out")))
        assertTrue(client.shouldOverrideUrlLoading(webView, url("/s/out/1").toString()))
        idle()
        assertEquals(Intent.ACTION_VIEW to url("/s/out/1").toString(), started().let { it.action to it.dataString })
        GlobalServices.managedUrlSource.current = ManagedUrlPatterns(emptyList(), emptyList(), listOf(AbsoluteUrlPattern(URI("https://o.example.org/p"))))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://o.example.org/px"))
        idle()
        assertTrue(started().hasExtra("android.support.customtabs.extra.SESSION"))
        // The wildcard *.b.net accepts a subdomain and the bare domain, but not ab.net, which only
        // ends in the same letters.
        assertEquals(listOf(true, true, false), listOf("a.b.net", "b.net", "ab.net").map { URI("https://$it").checkAllowListSubdomain(listOf("*.b.net")) })
        // Other schemes such as tel are started as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        idle()
        assertEquals(Intent.ACTION_VIEW to "tel:123", started().let { it.action to it.dataString })

        // checkActivities(true) makes starting an unresolvable intent fail, so mailto gets the
        // no-app toast; it is switched off afterwards.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"))
        idle()
        assertEquals("There are no installed apps that can open that link.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        // A relative path with a space is still started, with the raw string as its data, while a
        // blank link only gets the cannot-open toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "/s/a b"))
        idle()
        assertEquals("/s/a b", started().dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, " "))
        idle()
        assertEquals("That link could not be opened.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesThroughHistoryThenGate_andLastUrlIsRestoredForDeepLink() {
        // Topic a's saved state is given to a second screen opened with a deep link to topic b,
        // and the restored URL of topic a is the one loaded.
        val first = open(Intent(Intent.ACTION_VIEW, Uri.parse(url("/s/topic/a").toString())))
        val saved = Bundle().also { first.saveInstanceState(it) }
        open(Intent(Intent.ACTION_VIEW, Uri.parse(url("/s/topic/b").toString()), app, CommunitiesWebviewActivity::class.java), saved)
        idleUntil { shadowOf(webView).lastLoadedUrl == url("/s/topic/a").toString() }

        // With two history entries the first back press calls goBack; the second broadcasts
        // actionBackPressed and sends ON_GATE_BACK_PRESSED to the gate lifecycle.
        listOf("/s/topic/a", "/s/topic/c").forEach { shadowOf(webView).pushEntryToHistory(url(it).toString()) }
        screen.onBackPressed()
        idle()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        screen.onBackPressed()
        idle()
        assertEquals("actionBackPressed", shadowOf(app).broadcastIntents.last().action)
        assertEquals(GateEvent.ON_GATE_BACK_PRESSED, GlobalServices.gateLifecycle.lastEvent)
    }

    @Test
    fun fileChooserAndLocationPermission() {
        open()
        val chrome = runBlocking { screen.nativeNavigationManager.getWebChromeClient() }
        // Starts as an empty list, so a later null result can be told apart from no result at all.
        var picked: List<Uri>? = emptyList()
        fun params(vararg types: String) = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        chrome.onShowFileChooser(webView, { picked = it?.toList() }, params(".pdf,text/plain"))
        val chooser = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("*/*", chooser.type)
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val file = Uri.parse("content://files/1")
        // The image flow runs twice: RESULT_OK passes the picked URI, RESULT_CANCELED passes null.
        for ((result, expected) in listOf(Activity.RESULT_OK to listOf(file), Activity.RESULT_CANCELED to null)) {
            chrome.onShowFileChooser(webView, { picked = it?.toList() }, params("image/*"))
            val cameraRequest = shadowOf(screen).lastRequestedPermission
            assertEquals(615432, cameraRequest.requestCode)
            screen.onRequestPermissionsResult(615432, cameraRequest.requestedPermissions, intArrayOf(PERMISSION_DENIED))
            idle()
            val imagePicker = shadowOf(screen).nextStartedActivityForResult
            assertEquals(1523, imagePicker.requestCode)
            shadowOf(screen).receiveResult(imagePicker.intent, result, Intent().setData(file))
            idle()
            assertEquals(expected, picked)
        }

        // The camera requests above were answered directly, not through the system, which still holds the last one open.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(screen, false)
        var allowed: Boolean? = null
        val callback = GeolocationPermissions.Callback { _, allow, _ -> allowed = allow }
        // Without location permission the prompt requests coarse and fine location, and the
        // callback fires only once the result comes in.
        chrome.onGeolocationPermissionsShowPrompt("https://c.example.com", callback)
        val locationRequest = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), locationRequest.requestedPermissions.toList())
        assertNull(allowed)
        screen.onRequestPermissionsResult(locationRequest.requestCode, locationRequest.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        idle()
        assertEquals(true, allowed)
        allowed = null
        // Once both permissions are held, the prompt answers at once without a request.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://c.example.com", callback)
        assertEquals(true, allowed)
    }
}
