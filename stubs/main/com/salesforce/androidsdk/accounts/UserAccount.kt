// Stand-in for the mobile SDK's user account: the ids, tokens and servers of a signed-in user.
package com.salesforce.androidsdk.accounts

import org.json.JSONObject

data class UserAccount(
    val authToken: String,
    val refreshToken: String?,
    val loginServer: String,
    val idUrl: String?,
    val instanceServer: String,
    val orgId: String,
    val userId: String,
    val username: String,
    val accountName: String,
    val communityId: String?,
    val communityUrl: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("authToken", authToken)
        .put("refreshToken", refreshToken)
        .put("loginServer", loginServer)
        .put("idUrl", idUrl)
        .put("instanceServer", instanceServer)
        .put("orgId", orgId)
        .put("userId", userId)
        .put("username", username)
        .put("accountName", accountName)
        .put("communityId", communityId)
        .put("communityUrl", communityUrl)

    companion object {
        fun fromJson(json: JSONObject) = UserAccount(
            authToken = json.getString("authToken"),
            refreshToken = json.optString("refreshToken").ifEmpty { null },
            loginServer = json.getString("loginServer"),
            idUrl = json.optString("idUrl").ifEmpty { null },
            instanceServer = json.getString("instanceServer"),
            orgId = json.getString("orgId"),
            userId = json.getString("userId"),
            username = json.getString("username"),
            accountName = json.getString("accountName"),
            communityId = json.optString("communityId").ifEmpty { null },
            communityUrl = json.optString("communityUrl").ifEmpty { null },
        )
    }
}
