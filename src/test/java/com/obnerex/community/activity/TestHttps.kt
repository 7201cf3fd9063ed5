package com.obnerex.community.activity

import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The test's certificate authority, trusted by HttpsURLConnection, which testConnection opens. */
val testRoot: HeldCertificate = HeldCertificate.Builder().certificateAuthority(1).build()

fun leafFor127(): HeldCertificate.Builder = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")

/** An HTTPS server on 127.0.0.1 that presents [leaf] (and [chain]). */
fun httpsServer(
    leaf: HeldCertificate = leafFor127().signedBy(testRoot).build(),
    vararg chain: java.security.cert.X509Certificate,
): MockWebServer {
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(testRoot.certificate).build().sslSocketFactory()
    )
    return MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, *chain).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
}

/** Runs the main looper until [condition] holds, for up to ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Condition not met")
}
