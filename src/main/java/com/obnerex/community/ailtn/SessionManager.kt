package com.obnerex.community.ailtn

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import io.objectbox.BoxStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the analytics session id that every marker event carries. The session lives on while the
 * app is used; once the app has been left for longer than [SESSION_TIMEOUT_MS], the next [update]
 * starts a new session. The session is stored, so it survives the process.
 */
class SessionManager(
    boxStore: BoxStore,
    private val androidTime: AndroidTime,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    companion object {
        const val SESSION_TIMEOUT_MS: Long = 30 * 60 * 1000L
        private const val SESSION_NAME = "current"
        private const val COOKIE_NAME = "ailtnSessionId"
    }

    private val box = boxStore.boxFor(AiltnSession::class.java)
    private val mutex = Mutex()

    private val session: AiltnSession =
        box.query().equal(AiltnSession_.name, SESSION_NAME).build().findFirst()
            ?: AiltnSession(SESSION_NAME, newSessionId(), androidTime.timeIntervalSince1970())
                .also { box.put(it) }

    @Volatile
    var currentSessionId: String = session.sessionId
        private set

    private val mutableSessionCookie = MutableStateFlow(cookieOf(currentSessionId))

    /**
     * The cookie that hands the session id to the web app.
     */
    val sessionCookie: StateFlow<String> = mutableSessionCookie

    /**
     * Called when the app is in use: starts a new session if the last use is too long ago, and
     * records now as the last use.
     */
    suspend fun update() {
        val isNew = mutex.withLock {
            val now = androidTime.timeIntervalSince1970()
            val expired = now - session.lastActiveMs > SESSION_TIMEOUT_MS
            if (expired) {
                session.sessionId = newSessionId()
                currentSessionId = session.sessionId
                mutableSessionCookie.value = cookieOf(currentSessionId)
            }
            session.lastActiveMs = now
            withContext(Dispatchers.IO) { box.put(session) }
            expired
        }
        if (isNew) mark(GlobalMarker.AppSession)
    }

    /**
     * Called when the app is left: the session times out counting from now.
     */
    suspend fun pause() {
        mutex.withLock {
            session.lastActiveMs = androidTime.timeIntervalSince1970()
            withContext(Dispatchers.IO) { box.put(session) }
        }
    }

    private fun newSessionId(): String = UUID.randomUUID().toString()

    private fun cookieOf(sessionId: String): String = "$COOKIE_NAME=$sessionId"
}
