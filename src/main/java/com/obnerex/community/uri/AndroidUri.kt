/*
 * Converts java.net URIs and URLs into Android Uris by reparsing their text.
 */
package com.obnerex.community.uri

import android.net.Uri
import java.net.URI
import java.net.URL

val URI.androidUri: Uri get() = Uri.parse(toString())

val URL.androidUri: Uri get() = Uri.parse(toString())
