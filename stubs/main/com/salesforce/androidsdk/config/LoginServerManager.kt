// Stand-in for the mobile SDK's login server manager: the default login servers, the custom ones
// the user added and the selected one, kept in SharedPreferences.
package com.salesforce.androidsdk.config

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

open class LoginServerManager(context: Context, private val defaultServers: List<LoginServer>) {

    private val prefs = context.getSharedPreferences("sdk_login_servers", Context.MODE_PRIVATE)

    data class LoginServer(val name: String, val url: String, val isCustom: Boolean) {
        internal fun toJson(): JSONObject = JSONObject().put("name", name).put("url", url).put("isCustom", isCustom)
    }

    /** The server the login screen signs in on; the first default server until one is chosen. */
    open var selectedLoginServer: LoginServer?
        get() = prefs.getString(KEY_SELECTED, null)?.let { JSONObject(it).toLoginServer() }
            ?: defaultServers.firstOrNull()
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_SELECTED) else putString(KEY_SELECTED, value.toJson().toString())
            }.commit()
        }

    /** The default servers, then the custom ones in the order they were added. */
    val loginServers: List<LoginServer>
        get() = defaultServers + customServers

    private val customServers: List<LoginServer>
        get() = JSONArray(prefs.getString(KEY_CUSTOM, "[]")).let { array ->
            (0 until array.length()).map { array.getJSONObject(it).toLoginServer() }
        }

    /** Adds a custom server and selects it. */
    fun addCustomLoginServer(name: String, url: String) {
        val server = LoginServer(name, url, true)
        val custom = JSONArray((customServers + server).map { it.toJson() })
        prefs.edit().putString(KEY_CUSTOM, custom.toString()).commit()
        selectedLoginServer = server
    }

    /** Removes the custom servers and selects the first default server again. */
    fun reset() {
        prefs.edit().remove(KEY_CUSTOM).commit()
        selectedLoginServer = null
    }

    private fun JSONObject.toLoginServer() = LoginServer(getString("name"), getString("url"), getBoolean("isCustom"))

    private companion object {
        const val KEY_SELECTED = "selected"
        const val KEY_CUSTOM = "custom"
    }
}
