// Stand-in for Firebase Instance ID: Google Play services, which issue push tokens, are on no
// machine here, so this issues a token of its own for each sender and scope.
package com.google.firebase.iid

import android.app.ActivityThread
import android.net.ConnectivityManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseInstanceId private constructor() {

    private val tokens = ConcurrentHashMap<Pair<String, String>, String>()

    /**
     * Returns the push token of this app instance for [senderId] and [scope]; the same pair gives
     * the same token for the life of the process. Fails with IOException while the device has no
     * connection to the token service.
     */
    fun getToken(senderId: String, scope: String): String? {
        require(senderId.isNotBlank() && scope.isNotBlank()) { "A sender id and a scope are needed" }
        val connectivity = ActivityThread.currentApplication()?.getSystemService(ConnectivityManager::class.java)
        if (connectivity?.activeNetworkInfo?.isConnected != true) throw IOException("No connection to the token service")
        // Tokens here last only the process; Firebase keeps them across restarts.
        return tokens.getOrPut(senderId to scope) { UUID.randomUUID().toString() }
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
