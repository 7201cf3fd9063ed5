/*
 * Routes the user from a gate screen: each resume suspends on the view model's nextAction and
 * opens either the selector or the webview. Meanwhile it mirrors connectivity in an indefinite
 * snackbar and reports its lifecycle through the delegated setState. mayHaveWaitedSomeTime is
 * shared by the connectivity observer, the refresh branch and the webview launch. It is set once
 * the user has seen the offline message or a refresh happened, and cleared after each webview
 * launch.
 */
package com.obnerex.community.startgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
import android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.StartScreenBinding
import com.obnerex.community.splash.AnchoredSnackbar
import kotlinx.coroutines.launch

/**
 * Gate activity that asks its view model for the next action and then opens either the
 * community selector or the community webview.
 */
class StartActivity :
  ComponentActivity(), GateLifecycle by GlobalServices.gateLifecycle {

  private val viewModel: StartActivityViewModel by viewModels()

  private val binding: StartScreenBinding by lazy { StartScreenBinding.inflate(layoutInflater) }
  /**
   * Created on the first offline report and reused afterwards; being indefinite, it stays until an
   * online report dismisses it.
   */
  private val isOfflineSnackbar: AnchoredSnackbar by lazy {
    AnchoredSnackbar.make(binding.coordinator, Snackbar.LENGTH_INDEFINITE)
  }

  /**
   * True when the user has likely been kept waiting, which makes the next webview launch keep its
   * transition animation.
   */
  private var mayHaveWaitedSomeTime = false

  private val onBackPressedReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      finish()
      setState(GateEvent.ON_GATE_BACK_PRESSED)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    // The observer follows the activity's lifecycle; false shows the offline text, true dismisses
    // the bar.
    viewModel.isOnline().observe(this) {
      if (!it) {
        isOfflineSnackbar.showOnlyText(R.string.splash_device_offline)
        mayHaveWaitedSomeTime = true
      } else {
        isOfflineSnackbar.dismiss()
      }
    }
    // Registered here and unregistered in onDestroy; keep the two calls paired. Where the system
    // allows it (Android 13 on), it is not exported, so only this app's own broadcast reaches it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(onBackPressedReceiver, IntentFilter(StartGateDroidGapDelegate.ACTION_BACK_PRESSED), RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(onBackPressedReceiver, IntentFilter(StartGateDroidGapDelegate.ACTION_BACK_PRESSED))
    }
    // Reported only after the observer and receiver are set up.
    setState(GateEvent.ON_GATE_CREATE)
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(onBackPressedReceiver)
  }

  /**
   * Replacing the stored intent means the next awaitAction builds the webview intent from the
   * latest one delivered.
   */
  override fun onNewIntent(intent: Intent?) {
    setIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    setState(GateEvent.ON_GATE_RESUME)
    // A new wait starts on every resume, inside a scope tied to this activity's lifecycle.
    lifecycleScope.launch { awaitAction() }
  }

  private suspend fun awaitAction() {
    when (val action = viewModel.nextAction()) {
      Action.SelectCommunity -> {
        finishAfterTransition()
        startActivity(Intent(this, PlaygroundSelectorActivity::class.java))
      }

      is Action.ShowCommunity -> {
        if (action.wasRefreshed) {
          setState(GateEvent.ON_GATE_REFRESH)
          mayHaveWaitedSomeTime = true
        }
        // Built from the activity's current intent, which onNewIntent keeps up to date.
        val intent = withActivity(intent, CommunitiesWebviewActivity::class)
        // Skip the transition animation unless the user may already have been waiting
        intent.flags = (FLAG_ACTIVITY_REORDER_TO_FRONT or
          (if (!mayHaveWaitedSomeTime) FLAG_ACTIVITY_NO_ANIMATION else 0))

        startActivity(intent)
        // Reset so a later resume animates only if a new wait happens.
        mayHaveWaitedSomeTime = false
      }
    }
  }
}
