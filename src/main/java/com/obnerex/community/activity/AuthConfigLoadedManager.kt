package com.obnerex.community.activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marker.end
import com.obnerex.community.marker.endError
import com.obnerex.community.marker.start
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The site's auth configuration: where its login page is and where logging out goes. Either is
 * null when the site does not name it.
 */
data class AuthConfig(val loginPageUrl: URI?, val logoutUrl: URI?)

/**
 * Loads the auth configuration of the selected login server when the screen starts, until one
 * load has succeeded. A load fails only when the server cannot be reached; a site that answers
 * without a configuration gives an empty one.
 */
class AuthConfigLoadedManager(
    private val activity: CommunitiesWebviewActivity
) : DefaultLifecycleObserver {

    /**
     * Null while a load is pending, then whether it succeeded.
     */
    private val loaded = MutableStateFlow<Boolean?>(null)
    private var loading: Job? = null

    var authConfig: AuthConfig? = null
        private set

    /**
     * Records the request in the screen's markers as AuthConfigRequest, from now until the pending
     * load completes.
     */
    fun log(activity: CommunitiesWebviewActivity) {
        activity.start(GlobalMarker.AuthConfigRequest, StartMode.IfNotStarted)
        activity.launch {
            if (onSuccess().first()) {
                activity.end(GlobalMarker.AuthConfigRequest)
            } else {
                activity.endError(GlobalMarker.AuthConfigRequest)
            }
        }
    }

    /**
     * Emits whether the latest load succeeded, once it has completed.
     */
    fun onSuccess(): Flow<Boolean> = loaded.filterNotNull()

    override fun onStart(owner: LifecycleOwner) {
        if (loaded.value == true || loading?.isActive == true) return
        loaded.value = null
        loading = activity.launch { loaded.value = load() }
    }

    private suspend fun load(): Boolean = withContext(Dispatchers.IO) {
        val server = GlobalServices.loginServerManager.selectedLoginServer
        if (server == null) {
            authConfig = AuthConfig(null, null)
            return@withContext true
        }
        val request = Request.Builder()
            .url(server.url.trimEnd('/') + AUTH_CONFIG_PATH)
            .build()
        try {
            httpClient.newCall(request).execute().use { response ->
                val body = if (response.isSuccessful) response.body?.string() else null
                authConfig = parse(body)
            }
            true
        } catch (e: IOException) {
            GlobalServices.logger.w("The auth configuration could not be loaded: $e")
            false
        }
    }

    /**
     * Reads LoginPage.LoginPageUrl and LoginPage.LogoutUrl; anything else, or no JSON at all,
     * leaves them null.
     */
    private fun parse(body: String?): AuthConfig {
        val loginPage = body?.let { runCatching { JSONObject(it) }.getOrNull() }?.optJSONObject("LoginPage")
        fun url(name: String) = loginPage?.optString(name)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { URI(it) }.getOrNull() }
        return AuthConfig(url("LoginPageUrl"), url("LogoutUrl"))
    }

    companion object {
        const val AUTH_CONFIG_PATH = "/.well-known/auth-configuration"

        private val httpClient by lazy { OkHttpClient() }
    }
}
