// Stand-in for the mobile SDK's API version strings: the REST API version the app speaks.
package com.salesforce.androidsdk.rest

import android.content.Context

object ApiVersionStrings {
    const val VERSION_NUMBER = "v55.0"

    @Suppress("UNUSED_PARAMETER")
    fun getVersionNumber(context: Context?): String = VERSION_NUMBER

    fun getBaseSObjectPath(): String = "/services/data/$VERSION_NUMBER/sobjects"
}
