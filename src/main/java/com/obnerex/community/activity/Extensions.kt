package com.obnerex.community.activity

import android.util.Patterns
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.faultcheck.testConnection
import java.net.URI

const val HTTPS_PREFIX = "https://"

suspend fun testUrl(text: String, urlType: UrlType): TestUrlResult = text.prependHttps().let {
    when {
        // Text that is only the prefix, such as blank input, counts as empty rather than invalid.
        it.equalsHttps() -> TestUrlResult.Error.Empty
        !Patterns.WEB_URL.matcher(it).matches() -> TestUrlResult.Error.Invalid
        else -> try {
            val uri = URI(it).let(urlType::convert)
            when (val result = uri.testConnection()) {
                TestConnectionResult.Success -> TestUrlResult.Success(uri)
                is TestConnectionResult.Error -> TestUrlResult.Error.TestConnectionFailed(uri, result)
            }
        } catch (e: Throwable) {
            TestUrlResult.Error.Invalid
        }
    }
}

private fun String.prependHttps() =
    trim().run { if (!startsWith(HTTPS_PREFIX, true)) "$HTTPS_PREFIX$this" else this }

private fun String.equalsHttps() = equals(HTTPS_PREFIX, true)
