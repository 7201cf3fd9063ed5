/*
 * Drives the playground picker end to end under Robolectric. It accepts the EULA and picks a
 * listed community, then feeds the URL field a series of inputs checked against local HTTPS
 * servers and compares the error shown for each. A final launch with URL errors ignored stores the
 * community and login server, signs the user out and clears stored navigation. A second picker and
 * a start screen then show that the choice persists. The steps read and write GlobalServices
 * state, so their order matters.
 */
package com.obnerex.community.playground

import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.AppLauncher
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.activity.httpsServer
import com.obnerex.community.activity.idleUntil
import com.obnerex.community.activity.leafFor127
import com.obnerex.community.activity.signIn
import com.obnerex.community.activity.testRoot
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.NativeNavigation
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.config.LoginServerManager.LoginServer
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HeldCertificate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaygroundPickerTest {

    @Test
    fun eulaChoiceUrlCheckThenLaunchedCommunityOpensNextStart() {
        val picker = AppLauncher.startApp() as PlaygroundSelectorActivity
        picker.requireViewById<View>(R.id.playground_eula_agree).apply { assertTrue(isShown) }.performClick()
        val launch = picker.requireViewById<View>(R.id.launch_community_button)
        idleUntil { launch.isShown }
        val spinner = picker.requireViewById<Spinner>(R.id.playground_community_spinner)
        val layout = picker.requireViewById<TextInputLayout>(R.id.url_input_text_layout)
        val field = layout.editText!!
        // The spinner fills after the picker loads: the test waits for two entries, and choosing
        // the second writes its URL, without a scheme, into the field.
        idleUntil { spinner.count == 2 }
        spinner.setSelection(1)
        idleUntil { field.text.toString() == "community.example.com/partners/s/" }

        // okhttp's certificateAuthority(0) makes a CA that may sign leaf certificates but no
        // further CAs; the leaf built from it below is signed by this intermediate rather than by
        // testRoot.
        val intermediate = HeldCertificate.Builder().certificateAuthority(0).signedBy(testRoot).build()
        // Two 503 replies are queued here; the third input is checked against this server, and its
        // error must carry the code 503.
        val good = httpsServer().apply { repeat(2) { enqueue(MockResponse().setResponseCode(503)) } }
        val incomplete = httpsServer(leafFor127().signedBy(intermediate).build())
        // validityInterval takes epoch milliseconds, so this certificate was valid only during the
        // first second of 1970.
        val expired = httpsServer(leafFor127().validityInterval(0, 1000).signedBy(testRoot).build())
        val silent = httpsServer().apply { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) }
        val url = "https://127.0.0.1:${good.port}"
        // Each input maps in order to one expected error below: blank, not a URL, HTTP 503, a port
        // that was just freed so nothing listens, a leaf signed by the intermediate, an expired
        // certificate, and a server that never answers. The scheme-less inputs still produce TLS
        // errors, so the picker checks them over HTTPS.
        val texts = listOf(" ", "not a url", url, "127.0.0.1:${ServerSocket(0).use { it.localPort }}",
            "127.0.0.1:${incomplete.port}", "127.0.0.1:${expired.port}", "127.0.0.1:${silent.port}")
        val errors = texts.map {
            field.setText(it)
            launch.performClick()
            // Waiting for the button to be enabled again lets each check finish before
            // layout.error is read.
            idleUntil { launch.isEnabled }
            layout.error.toString()
        }
        fun text(id: Int, vararg args: Any) = picker.getString(id, *args)
        val expected = listOf(text(R.string.playground_invalid_url_empty_url),
            text(R.string.playground_invalid_url_invalid_url), text(R.string.community_request_failed_error_code, "503"),
            text(R.string.community_request_failed_error), text(R.string.playground_validation_error_cert_chain),
            text(R.string.playground_validation_error_cert_invalid), text(R.string.community_request_failed_error))
        assertEquals(expected, errors)

        // The signed-in user and the stored navigation entry exist only so they can be shown gone
        // after the launch.
        val accounts = signIn(url)
        val navigation = GlobalServices.boxStore.boxFor(NativeNavigation::class.java)
        navigation.put(NativeNavigation("{}"))
        picker.requireViewById<CheckBox>(R.id.ignore_url_testing_errors).isChecked = true
        field.setText(url)
        launch.performClick()
        idleUntil { picker.isFinishing }
        assertEquals(
            ValidCommunity(URI("$url/s/"), URI(url), "Playground Community"),
            runBlocking { GlobalServices.playgroundManager.getCommunity() }
        )
        assertEquals(LoginServer("Custom", url, true), GlobalServices.loginServerManager.selectedLoginServer)
        assertNull(accounts.currentUser)
        assertNull(navigation.query().build().findFirst())

        // Clears the activities started so far, so the check below concerns only what the second
        // picker and the start screen do.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val againController = Robolectric.buildActivity(PlaygroundSelectorActivity::class.java).setup()
        val again = againController.get()
        // Because the EULA choice is stored, a second picker goes straight to community selection.
        idleUntil { again.requireViewById<View>(R.id.playground_community_selection).isShown }
        againController.destroy()
        // isActive is the kotlinx.coroutines CoroutineScope extension, so the picker is a scope
        // whose work is cancelled when it is destroyed.
        assertFalse(again.isActive)
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // With a community stored, the start screen opens the web view activity.
        assertEquals(CommunitiesWebviewActivity::class.java.name, AppLauncher.settle()?.component?.className)
    }
}
