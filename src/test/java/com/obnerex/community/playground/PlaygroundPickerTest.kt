package com.obnerex.community.playground

import android.view.View
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.AppLauncher
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.activity.httpsServer
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.NativeNavigation
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaygroundPickerTest {

    @Test
    fun eulaThenChosenCommunityIsLaunchedAndOpensNextStart() {
        val picker = AppLauncher.startApp() as PlaygroundSelectorActivity
        val selection = picker.requireViewById<View>(R.id.playground_community_selection)
        picker.requireViewById<View>(R.id.playground_eula_agree).apply { assertTrue(isShown) }.performClick()
        idleUntil { selection.isShown }
        val spinner = picker.requireViewById<Spinner>(R.id.playground_community_spinner)
        val field = picker.requireViewById<TextInputLayout>(R.id.url_input_text_layout).editText!!
        idleUntil { spinner.count == 2 }
        spinner.setSelection(1)
        idleUntil { field.text.toString() == "community.example.com/partners/s/" }

        val url = "https://127.0.0.1:${httpsServer().apply { enqueue(MockResponse()) }.port}"
        val accounts = SalesforceSDKManager.getInstance().userAccountManager
        accounts.switchToUser(UserAccount("t", null, url, null, url, "o", "u", "n", "n", null, null))
        val navigation = GlobalServices.boxStore.boxFor(NativeNavigation::class.java)
        navigation.put(NativeNavigation("{}"))
        field.setText(url)
        picker.requireViewById<View>(R.id.launch_community_button).performClick()
        idleUntil { picker.isFinishing }
        assertEquals(
            ValidCommunity(URI("$url/s/"), URI(url), "Playground Community"),
            runBlocking { GlobalServices.playgroundManager.getCommunity() }
        )
        assertEquals(LoginServerManager.LoginServer("Custom", url, true), GlobalServices.loginServerManager.selectedLoginServer)
        assertNull(accounts.currentUser)
        assertNull(navigation.query().build().findFirst())

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val again = Robolectric.buildActivity(PlaygroundSelectorActivity::class.java).setup().get()
        idleUntil { again.requireViewById<View>(R.id.playground_community_selection).isShown }
        Robolectric.buildActivity(StartActivity::class.java).setup()
        assertEquals(CommunitiesWebviewActivity::class.java.name, AppLauncher.settle()?.component?.className)
    }
}
