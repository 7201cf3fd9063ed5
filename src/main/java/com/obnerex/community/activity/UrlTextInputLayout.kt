/*
 * A TextInputLayout for entering a URL behind a fixed prefix. It reads its URL type, required flag
 * and error messages from styled attributes. The EditText is captured into a deferred once
 * attached, so getUrl and setUrl suspend until it exists. getUrl shows a spinner as the end icon
 * and validates the text with testUrl for the URL type. It then maps the outcome to an error
 * message and a GetUrlResult, and restores the clear-text icon.
 */
package com.obnerex.community.activity

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.R
import com.obnerex.community.faultcheck.TestConnectionResult
import kotlinx.coroutines.CompletableDeferred
import java.net.URI

internal class UrlTextInputLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    TextInputLayout(context, attrs, defStyleAttr) {

    /**
     * When true, a failed connection test is reported as Success with the tested URL and no error
     * shown.
     */
    var ignoreTestErrors = false

    var urlType: UrlType
    var isRequired = true
        set(value) {
            helperText = if (value) helperTextRequired else null
            isHelperTextEnabled = value
            field = value
        }

    /**
     * Completed by the attach listener. complete() on an already completed deferred returns false,
     * so only the first attached EditText is kept.
     */
    private val editText = CompletableDeferred<EditText>()

    private val helperTextRequired: String
    private val helperTextEmptyUrl: String
    private val helperTextInvalidUrl: String
    private val helperTextConnectionFailed: String
    private val helperTextIncompleteCert: String
    private val helperTextInvalidCert: String

    init {
        prefixText = HTTPS_PREFIX
        endIconMode = END_ICON_CLEAR_TEXT
        isErrorEnabled = true

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.UrlTextInputLayout, 0, 0)
        try {
            // Default is Any (0). A value matching no attrIdx makes first() throw.
            urlType = UrlType.values().first { it.attrIdx == typedArray.getInt(R.styleable.UrlTextInputLayout_urlType, UrlType.Any.attrIdx) }
            helperTextRequired = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextRequired) ?: "*Required"
            // Must come after helperTextRequired is assigned, because the setter reads it.
            isRequired = typedArray.getBoolean(R.styleable.UrlTextInputLayout_isRequired, true)
            helperTextEmptyUrl = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextEmptyUrl)
                ?: context.getString(R.string.playground_invalid_url_empty_url)
            helperTextInvalidUrl = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextInvalidUrl)
                ?: context.getString(R.string.playground_invalid_url_invalid_url)
            helperTextConnectionFailed = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextConnectionFailed)
                ?: context.getString(R.string.community_request_failed_error)
            helperTextIncompleteCert = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextIncompleteCert)
                ?: context.getString(R.string.playground_validation_error_cert_chain)
            helperTextInvalidCert = typedArray.getString(R.styleable.UrlTextInputLayout_helperTextInvalidCert)
                ?: context.getString(R.string.playground_validation_error_cert_invalid)
        } finally {
            typedArray.recycle()
        }

        addOnEditTextAttachedListener {
            // Fails with a null pointer if the layout has no EditText when the listener fires.
            editText.complete(it.editText!!)
            it.editText?.removeSchemaOnLostFocus()
        }
    }

    constructor(context: Context) : this(context, null)
    /**
     * Uses the theme's textInputStyle as the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.textInputStyle
    )

    /**
     * Clears any previous error and swaps the end icon for a spinner while the test runs.
     */
    suspend fun getUrl(): GetUrlResult {
        error = null
        endIconDrawable = CircularProgressDrawable(context).apply {
            val size = 22f
            val width = 4f

            // A 22dp size and 4dp width are halved to an 11dp radius and 2dp stroke. At density 2
            // that gives 22px and 4px.
            centerRadius = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, size / 2, resources.displayMetrics)
            strokeWidth = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, width / 2, resources.displayMetrics)
            setColorSchemeColors(ContextCompat.getColor(context, R.color.facadePrimary))
            start()
        }

        val url = editText.await().text.toString()
        val result = when (val test = testUrl(url, urlType)) {
            is TestUrlResult.Success -> {
                error = null
                GetUrlResult.Success(test.url)
            }
            is TestUrlResult.Error.Empty -> if (isRequired) {
                error = helperTextEmptyUrl
                GetUrlResult.Error(test)
            } else {
                error = null
                GetUrlResult.SuccessButEmpty
            }
            is TestUrlResult.Error.Invalid -> {
                error = helperTextInvalidUrl
                GetUrlResult.Error(test)
            }
            is TestUrlResult.Error.TestConnectionFailed -> if (ignoreTestErrors) {
                error = null
                GetUrlResult.Success(test.url)
            } else {
                // Each connection error gets a message. An HTTP error formats its code, for
                // example 404, into the failure string.
                error = when (val e = test.testConnectionError) {
                    is TestConnectionResult.Error.HttpError -> context.getString(
                        R.string.community_request_failed_error_code,
                        e.code.toString()
                    )
                    TestConnectionResult.Error.UnknownHost, is TestConnectionResult.Error.NotConnectable -> helperTextConnectionFailed
                    TestConnectionResult.Error.CertificateInvalid -> helperTextInvalidCert
                    TestConnectionResult.Error.CertificateChainIncomplete -> helperTextIncompleteCert
                }
                GetUrlResult.Error(test)
            }
        }

        // Setting the mode again replaces the spinner with the clear-text icon.
        endIconMode = END_ICON_CLEAR_TEXT

        return result
    }

    suspend fun setUrl(url: URI) {
        // Suspends until an EditText is attached, then writes the URL and calls removeSchema on
        // the field.
        editText.await().apply {
            setText(url.toString())
            removeSchema()
        }
    }
}
