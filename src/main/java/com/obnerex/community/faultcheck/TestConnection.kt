/*
 * Probes a URI with a single HTTP request on the IO dispatcher and reports reachability as a
 * TestConnectionResult. Only a 200 reply counts as Success, and any other code becomes HttpError.
 * Thrown exceptions are sorted into unknown host, not connectable, or TLS certificate problems.
 * getConnectionResult walks the handshake exception's cause chain to decide which certificate case
 * applies.
 */
package com.obnerex.community.faultcheck

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * timeoutMs bounds connecting and reading separately, so the probe can take about twice that long
 * in total.
 */
suspend fun URI.testConnection(timeoutMs: Int = 4000): TestConnectionResult = withContext(Dispatchers.IO) {
    try {
        // The cast holds only for http or https URIs; other schemes throw here and end in the
        // Throwable branch as NotConnectable.
        val connection = this@testConnection.toURL().openConnection() as HttpURLConnection
        // Caching is turned off both as the default for later connections and for this one, so the
        // probe is not answered from a cache.
        connection.defaultUseCaches = false
        connection.useCaches = false
        connection.connectTimeout = timeoutMs
        // The same limit applies to waiting for the reply, so a server that never answers times out.
        connection.readTimeout = timeoutMs
        // Reading responseCode is what opens the connection and sends the request; the connection
        // is released once the code is read.
        val responseCode = connection.responseCode
        connection.disconnect()
        // Any other code, such as 204 or 404, becomes HttpError carrying that code.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            TestConnectionResult.Success
        } else {
            TestConnectionResult.Error.HttpError(responseCode)
        }
    } catch (t: UnknownHostException) {
        TestConnectionResult.Error.UnknownHost
    }  catch (t: SocketTimeoutException) {
        TestConnectionResult.Error.NotConnectable(t)
    }  catch (t: SSLHandshakeException) {
        getConnectionResult(t)
    } catch (t: Throwable) {
        TestConnectionResult.Error.NotConnectable(t)
    }
}

/**
 * A CertPathBuilderException cause, or a CertPathValidatorException with no cause of its own, is
 * treated as an incomplete chain; other certificate causes count as invalid, and a missing or
 * unrelated cause means NotConnectable.
 */
@Suppress("ComplexMethod")
private fun getConnectionResult(t: SSLHandshakeException): TestConnectionResult.Error =
    when (val cause = t.cause) {
        null -> TestConnectionResult.Error.NotConnectable(t)
        is CertificateException -> {
            when (val certException = cause.cause) {
                null -> TestConnectionResult.Error.CertificateInvalid
                is CertPathBuilderException -> TestConnectionResult.Error.CertificateChainIncomplete
                is CertPathValidatorException -> {
                    // For example, handshake ← CertificateException ← CertPathValidatorException
                    // with no cause gives CertificateChainIncomplete; if that validator exception
                    // has a cause, the result is CertificateInvalid.
                    when (certException.cause) {
                        null -> TestConnectionResult.Error.CertificateChainIncomplete
                        else -> TestConnectionResult.Error.CertificateInvalid
                    }
                }
                else -> TestConnectionResult.Error.CertificateInvalid
            }
        }
        is CertPathValidatorException -> TestConnectionResult.Error.CertificateInvalid
        else -> TestConnectionResult.Error.NotConnectable(t)
    }
