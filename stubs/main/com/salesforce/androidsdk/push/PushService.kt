// Stand-in for the mobile SDK's push service: a push message that the device receives for the app
// (here a test's own call, as no push server reaches this machine) goes to the SDK manager's
// registered receiver.
package com.salesforce.androidsdk.push

import com.salesforce.androidsdk.app.SalesforceSDKManager

object PushService {
    fun onMessageReceived(data: Map<String, String>) {
        SalesforceSDKManager.getInstance().pushNotificationReceiver?.onPushMessageReceived(data)
    }
}
