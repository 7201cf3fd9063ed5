package com.obnerex.community.startgate

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import com.obnerex.community.app.GlobalServices

/**
 * Keeps the community screen ([activity]) behind the start gate: the screen only runs once the
 * gate has let it through in this process, and its back press closes the gate.
 */
class StartGateDroidGapDelegate(
  private val activity: Activity,
  private val gateLifecycle: GateLifecycleImpl = GlobalServices.gateLifecycle
) : DefaultLifecycleObserver {

  /**
   * Closed until the gate first opens in this process, and again after a back press closed it.
   */
  private val isGateClosed: Boolean
    get() = gateLifecycle.lastEvent.let { it == null || it == GateEvent.ON_GATE_BACK_PRESSED }

  /**
   * When the gate is closed, sends the screen's intent through the gate and finishes the screen;
   * returns true then, and onCreate must stop.
   */
  fun gateOnCreate(): Boolean = isGateClosed.also { closed ->
    if (closed) {
      // The copy keeps the screen's action, data and extras, so the gate receives the original
      // request.
      activity.startActivity(activity.withActivity(activity.intent, StartActivity::class))
      // This instance is finished, and the caller must also return from onCreate.
      activity.finish()
    }
  }

  /**
   * When the gate is closed (the screen came back after its back press), opens the gate, which
   * brings this screen to the front again; returns true then, and onResume must stop. The
   * screen's own intent was handled already, so it is not sent again.
   */
  fun gateOnResume(): Boolean = isGateClosed.also { closed ->
    if (closed) activity.startActivity(Intent(activity, StartActivity::class.java))
  }

  /**
   * Closes the gate (StartActivity finishes on this broadcast) and puts the app in the
   * background, keeping the screen as it is.
   */
  fun onBackPressed() {
    // setPackage limits the broadcast to this app.
    activity.sendBroadcast(Intent(ACTION_BACK_PRESSED).setPackage(activity.packageName))
    // With true, the task moves back even when this activity is not its root.
    activity.moveTaskToBack(true)
  }

  companion object {
    /**
     * StartActivity finishes on this action, so both sides must use the same string.
     */
    const val ACTION_BACK_PRESSED = "actionBackPressed"
  }
}
