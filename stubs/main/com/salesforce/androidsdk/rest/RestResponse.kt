// Stand-in for the mobile SDK's REST response: the status code and the body text.
package com.salesforce.androidsdk.rest

class RestResponse(val statusCode: Int, private val body: String) {

    val isSuccess: Boolean get() = statusCode in 200..299

    /** The body as text. */
    override fun toString(): String = body
}
