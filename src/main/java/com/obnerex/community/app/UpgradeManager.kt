package com.obnerex.community.app

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Keeps the version code of the last run in GlobalData and reports a change of it as an upgrade.
 * A stored version of 0 means the previous install was before 9.1, which did not store it.
 */
class UpgradeManager {

    /**
     * Replays the last upgrade, so a collector that starts after upgrade() still gets it.
     */
    private val upgrades = MutableSharedFlow<Pair<Int, Int>>(replay = 1)

    /**
     * Emits (oldVersion, newVersion) when upgrade() finds a stored version other than this one.
     */
    fun onUpgrade(): Flow<Pair<Int, Int>> = upgrades

    suspend fun upgrade() {
        val context = GlobalServices.application
        val newVersion = context.versionCode()
        var oldVersion = newVersion
        context.updateData {
            oldVersion = it.version
            if (oldVersion == newVersion) it else it.toBuilder().setVersion(newVersion).build()
        }
        if (oldVersion != newVersion) upgrades.emit(oldVersion to newVersion)
    }

    private fun Context.versionCode(): Int =
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
}
