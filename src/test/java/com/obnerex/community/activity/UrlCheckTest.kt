package com.obnerex.community.activity

import android.view.View
import android.widget.CheckBox
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlCheckTest {

    @Test
    fun launchShowsEachUrlErrorAndIgnoreBoxLetsFailureThrough() {
        runBlocking { GlobalServices.playgroundManager.acceptEula() }
        val activity = Robolectric.buildActivity(PlaygroundSelectorActivity::class.java).setup().get()
        val field = activity.requireViewById<TextInputLayout>(R.id.url_input_text_layout)
        val launch = activity.requireViewById<View>(R.id.launch_community_button)
        idleUntil { launch.isShown }
        val intermediate = HeldCertificate.Builder().certificateAuthority(0).signedBy(testRoot).build()
        val good = httpsServer()
        val incomplete = httpsServer(leafFor127().signedBy(intermediate).build())
        val expired = httpsServer(leafFor127().validityInterval(0, 1000).signedBy(testRoot).build())
        val closedPort = ServerSocket(0).use { it.localPort }
        fun errorFor(text: String): String {
            field.editText!!.setText(text)
            launch.performClick()
            idleUntil { launch.isEnabled }
            return field.error.toString()
        }
        good.enqueue(MockResponse().setResponseCode(503))
        assertEquals(activity.getString(R.string.playground_invalid_url_empty_url), errorFor(" "))
        assertEquals(activity.getString(R.string.playground_invalid_url_invalid_url), errorFor("not a url"))
        assertEquals(
            activity.getString(R.string.community_request_failed_error_code, "503"),
            errorFor("127.0.0.1:${good.port}")
        )
        assertEquals(activity.getString(R.string.community_request_failed_error), errorFor("127.0.0.1:$closedPort"))
        assertEquals(
            activity.getString(R.string.playground_validation_error_cert_chain),
            errorFor("https://127.0.0.1:${incomplete.port}")
        )
        assertEquals(
            activity.getString(R.string.playground_validation_error_cert_invalid),
            errorFor("127.0.0.1:${expired.port}")
        )

        good.enqueue(MockResponse().setResponseCode(503))
        activity.requireViewById<CheckBox>(R.id.ignore_url_testing_errors).isChecked = true
        field.editText!!.setText("127.0.0.1:${good.port}")
        launch.performClick()
        idleUntil { activity.isFinishing }
        assertTrue(field.error == null)
    }
}
