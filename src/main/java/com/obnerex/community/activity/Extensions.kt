package com.obnerex.community.activity

import android.util.Patterns
import android.widget.EditText
import com.obnerex.community.faultcheck.TestConnectionResult
import com.obnerex.community.faultcheck.testConnection
import java.net.URI
import kotlinx.coroutines.CancellationException

const val HTTPS_PREFIX = "https://"

internal suspend fun testUrl(text: String, urlType: UrlType): TestUrlResult = text.prependHttps().let {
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
        } catch (e: CancellationException) {
            // A cancelled check stops the caller rather than reporting the URL as invalid.
            throw e
        } catch (e: Throwable) {
            TestUrlResult.Error.Invalid
        }
    }
}

private fun String.prependHttps() =
    trim().run { if (!startsWith(HTTPS_PREFIX, true)) "$HTTPS_PREFIX$this" else this }

private fun String.equalsHttps() = equals(HTTPS_PREFIX, true)

/**
 * Drops a leading "https://" or "http://" from the text, since the field shows https:// as its
 * prefix.
 */
fun EditText.removeSchema() {
    val text = text.toString()
    SCHEMA.find(text)?.let { setText(text.substring(it.range.last + 1)) }
}

/**
 * Removes the schema each time this field loses focus. It listens on the view tree, so the
 * field's own focus listener (used by its layout's end icon) is left alone.
 */
fun EditText.removeSchemaOnLostFocus() {
    viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, _ ->
        if (oldFocus === this) removeSchema()
    }
}

private val SCHEMA = Regex("^\\s*https?://", RegexOption.IGNORE_CASE)

/**
 * The URL CommunitiesWebviewActivity hands to the SDK's refresh, which comes back through loadUrl
 * when the session refresh is complete.
 */
internal const val SESSION_REFRESH_PLACEHOLDER = "https://session-refresh-placeholder"

val String.containsSessionRefreshPlaceholder: Boolean
    get() = contains(SESSION_REFRESH_PLACEHOLDER)
