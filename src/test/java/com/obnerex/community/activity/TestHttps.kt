package com.obnerex.community.activity

import android.os.Looper
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.net.InetAddress
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Trusted by HttpsURLConnection, which testConnection opens. */
val testRoot: HeldCertificate = HeldCertificate.Builder().certificateAuthority(1).build()

fun leafFor127(): HeldCertificate.Builder = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")

/** An HTTPS server on 127.0.0.1 that presents [leaf]. */
fun httpsServer(leaf: HeldCertificate = leafFor127().signedBy(testRoot).build()): MockWebServer {
    // Replaces the process-wide default, so every HttpsURLConnection opened after this trusts
    // testRoot.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(testRoot.certificate).build().sslSocketFactory()
    )
    return MockWebServer().apply {
        // false: serve TLS directly, not behind a CONNECT tunnel.
        useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
        // Port 0 binds any free port; callers read it back from port.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
}

/** Signs a user in on [server] with the mobile SDK's stand-in; returns its account manager. */
fun signIn(server: String) = SalesforceSDKManager.getInstance().userAccountManager.apply {
    switchToUser(UserAccount("t", null, server, null, server, "o", "u", "n", "n", null, null))
}

/** Runs the main looper until [condition] holds, giving up after about thirty seconds. */
fun idleUntil(condition: () -> Boolean) {
    // 600 rounds, each sleeping 50 ms for background threads: about 30 s of real time, while the
    // looper clock moves 100 ms per round.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Condition not met")
}
