package com.obnerex.community.sdk

import android.app.Application
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.startgate.StartActivity
import com.salesforce.androidsdk.app.SalesforceSDKManager

/**
 * The SDK manager of the app: logins happen in [CommunitiesLoginActivity] on the servers of
 * [loginServerManager], and a login with nothing below it goes on to [StartActivity].
 */
class CommunitySDKManager(
    application: Application,
    loginServerManager: CommunityLoginServerManager
) : SalesforceSDKManager(
    application,
    StartActivity::class.java,
    CommunitiesLoginActivity::class.java,
    loginServerManager
)
