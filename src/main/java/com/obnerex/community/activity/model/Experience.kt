package com.obnerex.community.activity.model

/**
 * What the community screen shows: its splash while the community loads, then the community.
 */
sealed class Experience {
    object Splash : Experience()
    object SplashDismissed : Experience()
}
