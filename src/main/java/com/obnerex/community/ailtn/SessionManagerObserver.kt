package com.obnerex.community.ailtn

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices

/**
 * Keeps the session alive while the observed screen is in front and pauses it when it leaves.
 */
class SessionManagerObserver : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        GlobalServices.globalLaunch { GlobalServices.sessionManager.update() }
    }

    override fun onPause(owner: LifecycleOwner) {
        GlobalServices.globalLaunch { GlobalServices.sessionManager.pause() }
    }
}
