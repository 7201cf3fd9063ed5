package com.obnerex.community.app

import android.app.Application
import android.content.Context

class CommunitiesApp : Application() {

    private val communitiesAppPresenter = CommunitiesAppPresenter(this)

    override fun onCreate() {
        super.onCreate()
        // Runs before the presenter starts, so the stored versions are already reset when it reads
        // them.
        oneTimeUpgradeTo8Dot2(this)
        communitiesAppPresenter.onCreate()
    }

    /**
     * Resets any stored version of 8.2 or newer back to 8.1.0, once per install.
     */
    private fun oneTimeUpgradeTo8Dot2(context: Context?) {
        // A null context skips the reset without touching the flag, so it is tried again on the
        // next call.
        context ?: return
        val sharedPreferences = context.getSharedPreferences("community_app_upgrade", Context.MODE_PRIVATE)
        val needsUpgrade = sharedPreferences.getBoolean("needs_upgrade", true)
        if (!needsUpgrade) return
        // The flag is cleared before the reset runs, so a crash partway through still leaves the
        // reset done only once.
        sharedPreferences.edit().putBoolean("needs_upgrade", false).commit()

        val versionInfo = context.getSharedPreferences("version_info", Context.MODE_PRIVATE)
        versionInfo.all.keys.forEach { key ->
            val versionString = versionInfo.getString(key, "")
            // Compares major and minor as numbers, so "8.10.0" is newer than 8.2; a value without
            // a minor part throws.
            val majorMinor = versionString?.split(".")?.let { (major, minor) -> major.toInt() to minor.toInt() }
            if (majorMinor != null && (majorMinor.first > 8 || majorMinor.first == 8 && majorMinor.second >= 2)) {
                versionInfo.edit().putString(key, "8.1.0").commit()
            }
        }
    }
}
