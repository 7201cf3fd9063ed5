package com.obnerex.community.startgate

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.playground.ValidCommunity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Decides where the start gate goes next, and follows whether the device is online.
 */
class StartActivityViewModel(application: Application) : AndroidViewModel(application) {

  private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!

  /**
   * Seeded so nextAction has a value before the first network callback arrives.
   */
  private val online = MutableStateFlow(GlobalServices.networkConnectivity.isConnected())
  private val onlineLiveData = MutableLiveData(online.value)

  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = setOnline(true)
    override fun onLost(network: Network) = setOnline(false)
  }

  init {
    connectivityManager.registerDefaultNetworkCallback(networkCallback)
  }

  fun isOnline(): LiveData<Boolean> = onlineLiveData

  /**
   * A playground build without a chosen community selects one first. Otherwise the community is
   * shown: at once when online, else once the device is back online and the session has been
   * refreshed.
   */
  suspend fun nextAction(): Action {
    val playgroundManager = GlobalServices.playgroundManager
    // A publisher build skips this check and never selects a community.
    if (playgroundManager.mode is BuildTypeX.Playground &&
      playgroundManager.getCommunity() !is ValidCommunity
    ) {
      return Action.SelectCommunity
    }
    if (online.value) return Action.ShowCommunity(wasRefreshed = false)

    // Suspends until a callback reports the device online again.
    online.first { it }
    // The refresh happens only on this path, after a return online, and the result reports it.
    GlobalServices.userManager.refreshSession()
    return Action.ShowCommunity(wasRefreshed = true)
  }

  private fun setOnline(isOnline: Boolean) {
    // A StateFlow accepts values from any thread. This also wakes a nextAction waiting in
    // online.first.
    online.value = isOnline
    // Network callbacks come on a binder thread.
    onlineLiveData.postValue(isOnline)
  }

  override fun onCleared() {
    // Unregisters the callback from init so a cleared view model stops receiving network changes.
    connectivityManager.unregisterNetworkCallback(networkCallback)
  }
}
