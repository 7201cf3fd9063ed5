// Stand-in for the mobile SDK's REST client: sends requests for real over OkHttp to the account's
// instance URL, with the account's access token.
package com.salesforce.androidsdk.rest

import java.net.URI
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One connection pool for every client of the SDK stand-in. */
internal val sdkHttpClient = OkHttpClient()

/**
 * Request paths are appended to [instanceUrl] (which may have a path, as a community's has).
 * [instanceUrl] and [authToken] are null for the guest client, which can only send requests whose
 * path is a full URL.
 */
class RestClient(val instanceUrl: URI?, val authToken: String?) {

    /** Adds the access token to requests that go to the instance's host. */
    val okHttpClient: OkHttpClient = sdkHttpClient.newBuilder()
        .addInterceptor { chain ->
            val request = chain.request()
            if (authToken != null && request.url.host.equals(instanceUrl?.host, ignoreCase = true)) {
                chain.proceed(request.newBuilder().header("Authorization", "Bearer $authToken").build())
            } else {
                chain.proceed(request)
            }
        }
        .build()

    /** Sends [request] and reads the whole response. Blocks. */
    fun sendSync(request: RestRequest): RestResponse {
        val url = URI(request.path).takeIf { it.isAbsolute }
            ?: instanceUrl?.let { URI(it.toString().trimEnd('/') + request.path) }
            ?: throw IllegalStateException("No instance URL to send ${request.path} to")
        val body = request.requestBody?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val httpRequest = Request.Builder().url(url.toString()).method(request.method.name, body).build()
        // A 401 response is returned as it is; the SDK's client refreshes the access token and
        // retries.
        okHttpClient.newCall(httpRequest).execute().use {
            return RestResponse(it.code, it.body?.string().orEmpty())
        }
    }
}
