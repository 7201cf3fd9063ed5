package com.obnerex.community.startgate

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.UpgradeManager
import kotlinx.coroutines.Job

/**
 * Logs every event of the start gate for as long as the process lives.
 */
fun GateLifecycleImpl.logForever(): Job = GlobalServices.globalLaunch {
  // Collecting a SharedFlow never completes, so the job runs until cancelled. The replayed last
  // event is logged first.
  events.collect { GlobalServices.logger.i("Start gate: $it") }
}

/**
 * Logs every upgrade for as long as the process lives.
 */
fun UpgradeManager.logForever(): Job = GlobalServices.globalLaunch {
  // Runs until the job is cancelled.
  onUpgrade().collect { (oldVersion, newVersion) ->
    GlobalServices.logger.i("Upgraded from version $oldVersion to $newVersion")
  }
}
