/*
 * Runs process-start setup: it publishes the Application to GlobalServices, adds a launcher
 * shortcut on publisher builds, then starts crash reporting, session refresh, startup markers, the
 * drawer, marketing init, biometric lifecycle observation and upgrade handling. Most service work
 * goes through globalLaunch, so onCreate does not wait for it to finish.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.R
import com.obnerex.community.activity.SandboxSwitcherActivity

import androidx.lifecycle.ProcessLifecycleOwner

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.setColdStart
import com.obnerex.community.marker.start
import com.obnerex.community.startgate.logForever

import kotlinx.coroutines.flow.first

class CommunitiesAppPresenter(

    private val application: Application,
) {

    fun onCreate() {
        initExternalFilesIfNeeded()
        // Assigned before the shortcut setup and the with block, since both read GlobalServices.
        GlobalServices.application = application
        initDebugShortcutsIfNeeded()

        with(GlobalServices) {
            globalLaunch { feedbackManager.registerForCrashes() }
            globalLaunch { sessionManager.update() }

            globalLaunch { markerScope.mark(GlobalMarker.ProcessCreated) }
            // ColdStart gets a lambda that records whether the network was connected; the two
            // markers after it start with no lambda.
            markerScope.start(GlobalMarker.ColdStart) { setColdStart(true, networkConnectivity.isConnected()) }
            markerScope.start(GlobalMarker.AppColdStart)
            markerScope.start(GlobalMarker.NativeLoad)

            drawerManager.install()

            globalLaunch { marketingCloudManager.initIfNeeded() }

            val processLifecycle = ProcessLifecycleOwner.get().lifecycle
            // One observer receives both process-wide lifecycle events and per-activity callbacks.
            processLifecycle.addObserver(biometrics.biometricLifecycleObserver)
            this@CommunitiesAppPresenter.application.registerActivityLifecycleCallbacks(biometrics.biometricLifecycleObserver)
            gateLifecycle.logForever()

            upgradeManager.logForever()
            // onUpgrade reads only the first value of upgradeManager.onUpgrade() and is launched
            // apart from upgrade(), so neither coroutine waits on the other.
            globalLaunch { onUpgrade() }
            globalLaunch { upgradeManager.upgrade() }
        }
    }

    private fun initExternalFilesIfNeeded() {
    }

    /** A publisher build offers its login server switch as a launcher shortcut. */
    private fun initDebugShortcutsIfNeeded() {
        // Any other build type returns before an Intent or shortcut is built.
        if (GlobalServices.facade.buildTypeX !is BuildTypeX.Publisher) return
        val intent = Intent(Intent.ACTION_VIEW, null, application, SandboxSwitcherActivity::class.java)
        ShortcutManagerCompat.addDynamicShortcuts(application, listOf(
            ShortcutInfoCompat.Builder(application, "sandbox_switcher").setIntent(intent)
                .setShortLabel(application.getString(R.string.sandbox_switcher_server_label)).build()
        ))
    }

    private suspend fun onUpgrade() {
        val (oldVersion, newVersion) = GlobalServices.upgradeManager.onUpgrade().first()
        // Only an old version of 0 leads to logout, which the log text ties to installs from
        // before 9.1. A pair (0, n) logs the user out, and any nonzero old version returns here.
        if (oldVersion != 0) return

        GlobalServices.logger.w("This app is upgrading from before 9.1 to $newVersion. The user will be logged out.")
        GlobalServices.userManager.logout()
    }
}
