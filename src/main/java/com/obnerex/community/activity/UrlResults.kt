package com.obnerex.community.activity

import com.obnerex.community.faultcheck.TestConnectionResult
import java.net.URI

/**
 * The result of checking typed text as a URL of the given UrlType and testing its connection.
 */
sealed class TestUrlResult {
    data class Success(val url: URI) : TestUrlResult()

    sealed class Error : TestUrlResult() {
        object Empty : Error()
        object Invalid : Error()
        data class TestConnectionFailed(
            val url: URI,
            val testConnectionError: TestConnectionResult.Error
        ) : Error()
    }
}

/**
 * What a UrlTextInputLayout gives its screen: a URL, nothing (an empty optional field), or the
 * error it shows.
 */
sealed class GetUrlResult {
    data class Success(val url: URI) : GetUrlResult()
    object SuccessButEmpty : GetUrlResult()
    data class Error(val error: TestUrlResult.Error) : GetUrlResult()
}
