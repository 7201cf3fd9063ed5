/*
 * Destinations for a link: each Managed variant carries the resolved URL for its opener, External
 * keeps the unresolved text, and Logout and FrontDoor carry no data.
 */
package com.obnerex.community.uri

sealed class UrlLocation {

    sealed class Managed : UrlLocation() {
        data class WithinApp(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class InAppBrowser(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class ExternalBrowser(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class External(val data: String) : Managed()
    }

    object Logout : UrlLocation()

    object FrontDoor: UrlLocation()
}
