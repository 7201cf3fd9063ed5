// Stand-in for the marketing push SDK: one push message of the push app.
package com.salesforce.marketingcloud.notifications

/**
 * [url] is the page the message links to, if any.
 */
data class NotificationMessage(
    val id: String,
    val title: String,
    val alert: String,
    val url: String?
)
