package com.obnerex.community.feedback

import android.app.Application
import android.content.Context
import android.os.Build
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts [UploadRequest]s to the crash-report service at the address and with the app secret that
 * [register] was given. Nothing can be uploaded before [register].
 */
class AppCenterLogUploader {

    /**
     * The stored id lasts across restarts and is lost only with the app's data.
     */
    companion object {
        private const val PREFERENCES = "AppCenterLogUploader"
        private const val KEY_INSTALL_ID = "installId"
    }

    class DeviceAttributes(val osName: String, val osVersion: String, val deviceModel: String)

    /**
     * The Build fields come from Java, so the elvis turns a null from the platform into an empty
     * string instead of letting it into the non-null attributes.
     */
    val deviceAttributes = DeviceAttributes("Android", Build.VERSION.RELEASE ?: "", Build.MODEL ?: "")

    lateinit var application: Application
        private set

    lateinit var localLogConsumer: LocalLogConsumer
        private set

    private var appSecret: String? = null
    private var uploadUrl: URI? = null

    private val client by lazy { OkHttpClient() }

    val isRegistered: Boolean get() = appSecret != null && uploadUrl != null

    /**
     * Calling this again replaces all four values.
     */
    fun register(application: Application, localLogConsumer: LocalLogConsumer, appSecret: String, uploadUrl: URI) {
        this.application = application
        this.localLogConsumer = localLogConsumer
        this.appSecret = appSecret
        this.uploadUrl = uploadUrl
    }

    /**
     * Builds a request with the device's logs (which consumes them) and posts it. Returns whether
     * the service accepted it.
     */
    suspend fun uploadLogs(uniqueId: UUID): Boolean = upload(buildUploadRequest(this, uniqueId))

    /**
     * Runs on the IO dispatcher because execute() blocks the thread until the response arrives.
     */
    suspend fun upload(request: UploadRequest): Boolean = withContext(Dispatchers.IO) {
        // Checked before installId(), so the lateinit application is never read before register.
        val url = checkNotNull(uploadUrl) { "Not registered" }
        val httpRequest = Request.Builder()
            .url(url.toString())
            .header("App-Secret", checkNotNull(appSecret))
            .header("Install-ID", installId())
            .post(request.toJson().toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response either way; only a 2xx status counts as accepted, while a
        // network failure throws out of here instead of returning false.
        client.newCall(httpRequest).execute().use { it.isSuccessful }
    }

    /** A random id kept for as long as the app is installed. */
    private fun installId(): String {
        // Created on first use and saved with apply(), which writes in the background.
        val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALL_ID, it).apply() }
    }
}
