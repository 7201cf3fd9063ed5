// Stand-in for the mobile SDK's push interface: what the app does with a received push message.
package com.salesforce.androidsdk.push

interface PushNotificationInterface {
    fun onPushMessageReceived(data: Map<String, String>)
}
