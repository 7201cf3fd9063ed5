package com.obnerex.community.communityscreen

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient.FileChooserParams
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.startgate.GateEvent
import com.obnerex.community.startgate.StartActivity
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.ManagedUrlManagerImpl
import com.obnerex.community.uri.ManagedUrlPatterns
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern
import com.obnerex.community.webview.CommunityWebChromeClient
import com.obnerex.community.webview.CommunityWebViewClient
import com.obnerex.community.webview.WebkitManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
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

/** The community screen of a guest in the playground build, reached through the start gate. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreenGuestTest : CommunityScreenRig() {

    @Test
    fun guestGetsStartPageBehindSplashUntilBootstrapped() {
        open()
        assertEquals(url("/s/").toString(), shadowOf(webView).lastLoadedUrl)
        assertEquals(Experience.Splash, splashAtBootstrap)
        assertEquals(Experience.SplashDismissed, screen.viewModel.experience.value)
        assertTrue(shadowOf(webView).webViewClient is CommunityWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is CommunityWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("_NativeBridge") is BridgeJsInterface)
        assertTrue(logged("Injected Nimbus JavaScript interfaces"))
        assertNull(ShadowToast.getLatestToast())
        assertFalse(runBlocking { screen.sessionRefreshManager.refreshIfNeeded(true) })
    }

    @Test
    fun oldWebViewTellsUserToUpdate() {
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 7) Chrome/54.0.2840.85 Mobile")
        open()
        assertEquals("Update Android System WebView to use the community.", ShadowToast.getTextOfLatestToast())
        assertTrue(logged("CommunityWebkitUpgradeShown"))
        RoboWebSettings.setDefaultUserAgentOverride(null)
    }

    @Test
    fun webkitVersionRules() = runBlocking {
        val manager = WebkitManager()
        for ((agent, version) in listOf(
            "Chrome/87.0.4280" to WebkitManager.Version.Valid(87),
            "chrome/55" to WebkitManager.Version.Valid(55),
            "Chrome/54.1" to WebkitManager.Version.Invalid(54),
            "Safari/534.30" to WebkitManager.Version.Unknown
        )) {
            manager.setVersionFromUserAgent("Mozilla/5.0 $agent")
            assertEquals(version, manager.getVersion())
        }
    }

    @Test
    fun linksRouteByKind() {
        open()
        val client = shadowOf(webView).webViewClient
        val started = { shadowOf(app).nextStartedActivity }
        assertFalse(client.shouldOverrideUrlLoading(webView, url("/s/topic/1").toString()))
        assertNull(started())

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example.org/page"))
        idle()
        started().let {
            assertEquals("https://other.example.org/page", it.dataString)
            assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION"))
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        idle()
        assertEquals(Intent.ACTION_VIEW to "tel:123", started().let { it.action to it.dataString })

        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"))
        idle()
        assertEquals("There are no installed apps that can open that link.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        assertTrue(client.shouldOverrideUrlLoading(webView, " "))
        idle()
        assertEquals("That link could not be opened.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun managedUrlRules() {
        val facade = jacksonObjectMapper().readValue<com.salesforce.mysalesforce.facade.dsl.AndroidFacade3>(
            app.resources.openRawResource(com.obnerex.community.R.raw.facade).reader().readText()
                .replace("\"allowListSubdomains\": []", "\"allowListSubdomains\": [\"*.example.net\"]")
        )
        fun patterns(vararg text: String) = text.map { ManagedUrlPattern.managedUrlPattern(it) as ManagedUrlPattern }
        val source = object : com.obnerex.community.uri.ManagedUrlSource {
            override val current = ManagedUrlPatterns(
                patterns("/inside"), patterns("/tab", "https://docs.example.org/"), patterns("/out", "/tab/x")
            )
        }
        val manager = ManagedUrlManagerImpl(facade, source, MutableStateFlow(URI("https://c.example.com/s/")))
        val expected = mapOf(
            "https://c.example.com/s/inside/a" to Location2.Managed.WithinApp::class,
            "/s/tab/x" to Location2.Managed.InAppBrowser::class,
            "https://docs.example.org/a" to Location2.Managed.InAppBrowser::class,
            "https://c.example.com/s/out" to Location2.Managed.ExternalBrowser::class,
            "https://a.example.net/x" to Location2.Managed.WithinApp::class,
            "https://c.example.com/s/topic" to Location2.Managed.WithinApp::class,
            "https://elsewhere.example.org/" to Location2.Managed.InAppBrowser::class,
            "tel:123" to Location2.Managed.External::class
        )
        expected.forEach { (text, kind) -> assertEquals(text, kind, manager.resolve(text)::class) }
    }

    @Test
    fun backGoesThroughHistoryThenGate_andLastUrlIsRestoredForDeepLink() {
        val first = open(Intent(Intent.ACTION_VIEW, Uri.parse(url("/s/topic/a").toString())))
        val saved = Bundle()
        first.saveInstanceState(saved)
        idle()
        open(Intent(app, CommunitiesWebviewActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url("/s/topic/b").toString())), saved)
        assertEquals(url("/s/topic/a").toString(), shadowOf(webView).lastLoadedUrl)

        listOf("/s/topic/a", "/s/topic/c").forEach { shadowOf(webView).pushEntryToHistory(url(it).toString()) }
        screen.onBackPressed()
        idle()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(GateEvent.ON_GATE_RESUME, GlobalServices.gateLifecylce.lastEvent)
        screen.onBackPressed()
        idle()
        assertEquals("actionBackPressed", shadowOf(app).broadcastIntents.last().action)
        assertEquals(GateEvent.ON_GATE_BACK_PRESSED, GlobalServices.gateLifecylce.lastEvent)
    }

    @Test
    fun fileChooserAndLocationPermission() {
        open()
        val chrome = runBlocking { screen.nativeNavigationManager.getWebChromeClient() }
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

        // Images: the camera permission is asked for (615432), the picker answers on 1523.
        val file = Uri.parse("content://files/1")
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

        var allowed: Boolean? = null
        val callback = GeolocationPermissions.Callback { _, allow, _ -> allowed = allow }
        chrome.onGeolocationPermissionsShowPrompt("https://c.example.com", callback)
        val locationRequest = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), locationRequest.requestedPermissions.toList())
        assertNull(allowed)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://c.example.com", callback)
        assertEquals(true, allowed)
    }

    @Test
    fun bellRefreshesWhileStarted() {
        val controller = open()
        app.sendBroadcast(Intent("com.salesforce.REFRESH_NOTIFICATION_BELL"))
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.refreshNotifications()"))
        controller.pause().stop()
        webView.evaluateJavascript("", null)
        app.sendBroadcast(Intent("com.salesforce.REFRESH_NOTIFICATION_BELL"))
        idle()
        assertEquals("", shadowOf(webView).lastEvaluatedJavascript)
    }
}
