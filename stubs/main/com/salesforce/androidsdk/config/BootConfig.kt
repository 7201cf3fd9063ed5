// Stand-in for the mobile SDK's boot config: the app's OAuth client settings, read from the string
// resources remoteAccessConsumerKey, oauthRedirectURI and oauthScopes (comma-separated).
package com.salesforce.androidsdk.config

import android.content.Context

class BootConfig private constructor(
    val remoteAccessConsumerKey: String,
    val oauthRedirectURI: String,
    val oauthScopes: List<String>,
) {
    companion object {
        @Volatile
        private var instance: BootConfig? = null

        fun getBootConfig(context: Context): BootConfig = instance ?: synchronized(this) {
            instance ?: BootConfig(
                context.bootString("remoteAccessConsumerKey"),
                context.bootString("oauthRedirectURI"),
                context.bootString("oauthScopes").split(',').map { it.trim() }.filter { it.isNotEmpty() },
            ).also { instance = it }
        }

        private fun Context.bootString(name: String): String {
            val id = resources.getIdentifier(name, "string", packageName)
            check(id != 0) { "Missing boot config string resource $name" }
            return getString(id)
        }
    }
}
