package com.obnerex.community.push

import org.json.JSONObject

/**
 * A community push: what to show ([title], [body]) and what it opens ([targetPageRef], else the
 * record [sourceId]). [notificationId] names the notification on the server.
 */
data class Payload(
    val title: String,
    val body: String,
    val sourceId: String,
    val targetPageRef: String?,
    val notificationId: String?,
    val type: NotificationType
)

/**
 * Parses the JSON of a push's "content"; throws when it is not JSON or has no "sourceId".
 */
fun parsePayload(content: String): Payload {
    /**
     * Throws JSONException when content is not a JSON object.
     */
    val json = JSONObject(content)
    /**
     * A missing title or body becomes "" through optString. Only sourceId is required, and
     * getString throws without it.
     */
    return Payload(
        title = json.optString("title"),
        body = json.optString("body"),
        sourceId = json.getString("sourceId"),
        targetPageRef = json.optStringOrNull("targetPageRef"),
        notificationId = json.optStringOrNull("notificationId"),
        type = NotificationType.of(json.optStringOrNull("type"))
    )
}

/**
 * A notification as the server's REST API returns it.
 */
data class NotificationResponse(val imageUrl: String)

/**
 * Parses a REST response for one notification; throws when it is not JSON or has no "image".
 */
fun String.parseNotification(): NotificationResponse =
    NotificationResponse(imageUrl = JSONObject(this).getString("image"))

/**
 * isNull is true both for a missing key and for a JSON null, so neither reaches getString.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else getString(name)
