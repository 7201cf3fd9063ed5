package com.obnerex.community.ailtn

/**
 * Whether the web app has reported a load step yet.
 */
sealed class WebAppLoadingResult {
    object Waiting : WebAppLoadingResult()
    data class Done(val nativeNavigationJson: String?) : WebAppLoadingResult()
}
