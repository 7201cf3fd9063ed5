package com.obnerex.community.activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark

/**
 * Marks each time the main screen comes to the foreground (starts) and goes to the background
 * (stops).
 */
class BackgroundForegroundObserver(
    markerScope: MarkerScope<GlobalMarker>
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    override fun onStart(owner: LifecycleOwner) {
        GlobalServices.globalLaunch { mark(GlobalMarker.MainForegrounded) }
    }

    override fun onStop(owner: LifecycleOwner) {
        GlobalServices.globalLaunch { mark(GlobalMarker.MainBackgrounded) }
    }
}
