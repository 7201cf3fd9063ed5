package com.obnerex.community.activity

import android.content.pm.ShortcutManager
import android.view.View
import android.widget.Spinner
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.treeToValue
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager.LoginServer
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class SandboxSwitcherTest {

    @Test
    fun publisherShortcutOpensSwitcherThatSelectsServerAndRestarts() {
        val mapper = jacksonObjectMapper()
        val json = mapper.readTree(File("src/main/res/raw/facade.json")) as ObjectNode
        json.put("buildType", "Publisher")
        (json["features"] as ObjectNode).set<ObjectNode>("marketingCloud", mapper.readTree(
            """{"firebase":{"serverToken":"s","applicationId":"1:2:android:3","apiKey":"k","projectId":"p"},
            "pushApp":{"appId":"${java.util.UUID.randomUUID()}","accessToken":"t","serverUrl":"https://m.test","mid":"1"}}"""
        ))
        val facade = mapper.treeToValue<AndroidFacade3>(json)
        GlobalServices.testableFacade.replace { facade }
        val app = RuntimeEnvironment.getApplication()
        var marketing = false
        idleUntil { MarketingCloudSdk.requestSdk { marketing = true }; marketing }

        val lsm = GlobalServices.loginServerManager
        lsm.addCustomLoginServer("Custom", "https://old.test")
        val intent = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single().intent
        val switcher = Robolectric.buildActivity(SandboxSwitcherActivity::class.java, intent).setup().get()
        val spinner = switcher.requireViewById<Spinner>(R.id.spinner)
        val custom = switcher.requireViewById<TextInputLayout>(R.id.custom_url)
        assertEquals(Label.values().toList(), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        idleUntil { custom.isShown }
        assertEquals("old.test", custom.editText!!.text.toString())
        spinner.setSelection(0)
        idleUntil { !custom.isShown }
        spinner.setSelection(2)
        idleUntil { custom.isShown }

        val switch = switcher.requireViewById<View>(R.id.switch_button)
        custom.editText!!.setText("not a url")
        switch.performClick()
        idleUntil { switch.isEnabled }
        assertFalse(switcher.isFinishing)
        val url = "https://127.0.0.1:${httpsServer().apply { enqueue(MockResponse()) }.port}"
        val accounts = SalesforceSDKManager.getInstance().userAccountManager
        accounts.switchToUser(UserAccount("t", null, url, null, url, "o", "u", "n", "n", null, null))
        custom.editText!!.setText("$url/s/")
        switch.performClick()
        idleUntil { switcher.isFinishing }
        assertEquals(LoginServer("Custom", url, true), lsm.selectedLoginServer)
        assertNull(accounts.currentUser)
        assertEquals(StartActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val sandbox = Robolectric.buildActivity(SandboxSwitcherActivity::class.java, intent).setup().get()
        sandbox.requireViewById<Spinner>(R.id.spinner).setSelection(1)
        sandbox.requireViewById<View>(R.id.switch_button).performClick()
        idleUntil { sandbox.isFinishing }
        assertEquals(LoginServer("Sandbox", "https://community-sandbox.example.com", false), lsm.selectedLoginServer)
        val noSandbox = facade.features.servers!!.copy(sandboxServer = null)
        val labels = getLabels(lsm, facade.copy(features = facade.features.copy(servers = noSandbox))).labels
        assertEquals(listOf(Label.Production, Label.Custom), labels)
    }
}
