package com.obnerex.community.webview

import com.obnerex.community.activity.AuthConfig
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.UrlLocation
import com.obnerex.community.uri.MatchLocationManagerImpl

/**
 * What to do with a URL the community web view is about to load.
 */
sealed class OverrideUrlLoadingAction {
    data class ShowLocation(val location: UrlLocation) : OverrideUrlLoadingAction()

    /** There is nothing to show: the URL is blank. */
    object ShowErrorToast : OverrideUrlLoadingAction()
}

/**
 * The site's login page (FrontDoor) and logout URL come from [authConfig]; every other URL is
 * managed by the app's URL rules.
 */
fun getOverrideUrlLoadingAction(
    url: String,
    authConfig: AuthConfig?,
    matchLocationManager: MatchLocationManagerImpl = GlobalServices.matchLocationManager
): OverrideUrlLoadingAction =
    if (url.isBlank()) {
        // Blank URLs never reach matchLocation; a URL that does not parse still does.
        OverrideUrlLoadingAction.ShowErrorToast
    } else {
        // Without authConfig, no URL counts as login or logout, so all of them go to the URL
        // rules.
        OverrideUrlLoadingAction.ShowLocation(
            matchLocationManager.matchLocation(url, authConfig?.loginPageUrl, authConfig?.logoutUrl)
        )
    }
