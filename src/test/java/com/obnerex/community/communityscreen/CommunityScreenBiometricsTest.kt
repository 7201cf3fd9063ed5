/*
 * Checks the community screen's lock on a secure device where biometrics are permitted but cannot
 * authenticate. Opening it for a signed-in user starts the device credential prompt for result.
 * After that succeeds, a pause and resume run, and the log must hold BiometricsUsedLegacyFallback
 * exactly once. The screen and app come from CommunityScreenRig.
 */
package com.obnerex.community.communityscreen

import android.Manifest.permission.USE_BIOMETRIC
import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import com.obnerex.community.AppLauncher.Companion.settle
import com.obnerex.community.activity.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommunityScreenBiometricsTest : CommunityScreenRig() {

    @Test
    fun resumeLocksAndFallsBackToDeviceCredential() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app).grantPermissions(USE_BIOMETRIC)
        // With biometrics unable to authenticate, the device credential is what the screen is
        // expected to ask for.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        signIn("TOKEN")
        val controller = open()
        idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val prompt = shadowOf(screen).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.action)
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        // The count below shows the fallback is logged once in all, not again on this resume.
        controller.pause().resume()
        settle()
        assertEquals(1, ShadowLog.getLogs().count { "BiometricsUsedLegacyFallback" in it.msg })
    }
}
