/*
 * Closed set of probe outcomes: Success or exactly one Error subtype, so a when-expression over
 * Error can be exhaustive without an else branch.
 */
package com.obnerex.community.faultcheck

sealed class TestConnectionResult {
    object Success : TestConnectionResult()
    sealed class Error : TestConnectionResult() {
        data class HttpError(val code: Int) : Error()
        object UnknownHost : Error()
        data class NotConnectable(val cause: Throwable) : Error()
        object CertificateChainIncomplete : Error()
        object CertificateInvalid : Error()
    }
}
