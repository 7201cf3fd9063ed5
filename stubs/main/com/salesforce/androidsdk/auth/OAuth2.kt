// Stand-in for the mobile SDK's OAuth2 helpers: the token response a login or refresh yields,
// and the refresh-token grant sent to the login server's token endpoint over OkHttp.
package com.salesforce.androidsdk.auth

import com.salesforce.androidsdk.rest.sdkHttpClient
import java.io.IOException
import java.net.URI
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

object OAuth2 {

    /**
     * The parameters of a token response (the login callback URL's fragment, or the token
     * endpoint's JSON). The org and user ids are the last two segments of the identity URL
     * (".../id/<orgId>/<userId>").
     */
    class TokenEndpointResponse(params: Map<String, String>) {
        val authToken: String = params["access_token"] ?: throw IllegalArgumentException("No access token")
        val refreshToken: String? = params["refresh_token"]
        val instanceUrl: String? = params["instance_url"]
        val idUrl: String? = params["id"]
        val orgId: String? = idSegment(1)
        val userId: String? = idSegment(0)
        val username: String? = params["username"]
        val communityId: String? = params["sfdc_community_id"]
        val communityUrl: String? = params["sfdc_community_url"]

        private fun idSegment(fromEnd: Int): String? =
            idUrl?.let { URI(it).path?.trimEnd('/')?.split('/') }?.let { it.getOrNull(it.size - 1 - fromEnd) }
    }

    /** Sends the refresh-token grant to [loginServer]'s token endpoint. Blocks. */
    fun refreshAuthToken(loginServer: String, clientId: String, refreshToken: String): TokenEndpointResponse {
        val request = Request.Builder()
            .url(loginServer.trimEnd('/') + "/services/oauth2/token")
            .post(
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("client_id", clientId)
                    .add("refresh_token", refreshToken)
                    .add("format", "json")
                    .build()
            )
            .build()
        sdkHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("Token refresh failed (${response.code}): $body")
            val json = JSONObject(body)
            return TokenEndpointResponse(json.keys().asSequence().associateWith { json.getString(it) })
        }
    }
}
