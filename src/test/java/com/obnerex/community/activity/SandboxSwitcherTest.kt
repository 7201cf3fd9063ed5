/*
 * Drives SandboxSwitcherActivity from the publisher build's dynamic shortcut and checks it end to
 * end. Its spinner must list every Label. The custom URL field shows only for the custom choice
 * and opens filled with the stored custom server's host. A malformed URL keeps the screen open,
 * while a reachable URL selects that login server, signs the current user out and restarts at
 * StartActivity. The facade is replaced and Marketing Cloud initialised before the shortcut is
 * read, and getLabels is finally checked directly for a facade without a sandbox server.
 */
package com.obnerex.community.activity

import android.content.pm.ShortcutManager
import android.view.View
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.initFacade
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.config.LoginServerManager.LoginServer
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3.BuildType.Publisher
import com.salesforce.obnerex.facade.dsl.v3.facade.features.MarketingCloud
import java.net.URI
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Lazy loading delays creating the application until RuntimeEnvironment.getApplication is first
 * called, so the facade swap below is in place before the app starts.
 */
@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class SandboxSwitcherTest {

    @Test
    fun publisherShortcutOpensSwitcherThatSelectsServerAndRestarts() {
        val marketing = MarketingCloud(
            MarketingCloud.Firebase("s", "1:2:android:3", "k", "p"),
            MarketingCloud.PushApp(UUID.randomUUID(), "t", URI("https://m.test"), "1")
        )
        // Keeps everything from initFacade but makes the build a Publisher one whose features
        // carry the Marketing Cloud settings built above.
        GlobalServices.testableFacade.replace {
            initFacade().run { copy(buildType = Publisher, features = features.copy(marketingCloud = marketing)) }
        }
        val app = RuntimeEnvironment.getApplication()
        var initialized = false
        // requestSdk reports readiness through a callback, so the main looper keeps running and
        // the request is repeated until the flag has been set.
        idleUntil { MarketingCloudSdk.requestSdk { initialized = true }; initialized }

        val lsm = GlobalServices.loginServerManager
        // Stores a custom server before the switcher opens; the field is then expected to show its
        // host old.test, not the whole https URL.
        lsm.addCustomLoginServer("Custom", "https://old.test")
        // single() fails the test unless exactly one dynamic shortcut is published; that
        // shortcut's intent is what launches the switcher.
        val intent = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single().intent
        val switcher = Robolectric.buildActivity(SandboxSwitcherActivity::class.java, intent).setup().get()
        val spinner = switcher.requireViewById<Spinner>(R.id.spinner)
        val custom = switcher.requireViewById<TextInputLayout>(R.id.custom_url)
        // The spinner's items must equal Label.values() in declaration order.
        assertEquals(Label.values().toList(), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        idleUntil { custom.isShown }
        assertEquals("old.test", custom.editText!!.text.toString())
        // Position 0 hides the custom field and position 2 shows it again, which the following
        // steps need before typing into it.
        spinner.setSelection(0)
        idleUntil { !custom.isShown }
        spinner.setSelection(2)
        idleUntil { custom.isShown }

        val switch = switcher.requireViewById<View>(R.id.switch_button)
        // With text that is not a URL, the click ends with the button enabled again and the
        // activity not finishing.
        custom.editText!!.setText("not a url")
        switch.performClick()
        idleUntil { switch.isEnabled }
        assertFalse(switcher.isFinishing)
        // A local HTTPS server that answers one empty response; the field below adds /s/, yet the
        // selected server is stored with the bare URL.
        val url = "https://127.0.0.1:${httpsServer().apply { enqueue(MockResponse()) }.port}"
        // Signs a user in on that server so the switch can be seen to sign them out: currentUser
        // must be null afterwards.
        val accounts = signIn(url)
        custom.editText!!.setText("$url/s/")
        switch.performClick()
        idleUntil { switcher.isFinishing }
        // The selected server carries the name Custom, the URL without /s/, and true as its third
        // argument.
        assertEquals(LoginServer("Custom", url, true), lsm.selectedLoginServer)
        assertNull(accounts.currentUser)
        assertEquals(StartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val facade = GlobalServices.facade
        // Removing only the sandbox server leaves getLabels offering just Production and Custom.
        val noSandbox = facade.features.servers!!.copy(sandboxServer = null)
        val labels = getLabels(lsm, facade.copy(features = facade.features.copy(servers = noSandbox))).labels
        assertEquals(listOf(Label.Production, Label.Custom), labels)
    }
}
