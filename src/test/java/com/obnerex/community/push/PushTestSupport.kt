package com.obnerex.community.push

import com.obnerex.community.AppLauncher.Companion.signInAfterStart
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.salesforce.androidsdk.accounts.UserAccount

/** The stored events of [marker], oldest first. */
fun events(marker: GlobalMarker) = GlobalServices.communityEventStoreManager.fetchAllEvents().filter { it.name == marker.name }

/** Signs in user 005U of org 00DO on [instanceUrl]. */
fun logIn(instanceUrl: String) {
    // No refresh token; the login and instance servers are both instanceUrl.
    signInAfterStart(UserAccount("token", null, instanceUrl, null, instanceUrl, "00DO", "005U", "u", "u", null, null))
}
