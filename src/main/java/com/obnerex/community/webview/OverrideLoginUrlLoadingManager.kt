/*
 * Decides whether a URL should be handled outside the web view. tel: links open the dialer and
 * return true. Any other URL, or null, returns false so the web view loads it.
 */
package com.obnerex.community.webview

import android.content.Context
import android.content.Intent
import android.net.Uri

class OverrideLoginUrlLoadingManager(private val context: Context?) {

    fun shouldOverrideUrlLoading(url: String?): Boolean {

        if (url == null) {

            return false
        }

        return when {

            url.startsWith("tel:") -> {

                val intent = Intent(Intent.ACTION_DIAL)

                intent.data = Uri.parse(url)

                // With a null context, nothing is launched, but the link is still reported as
                // handled.
                context?.startActivity(intent)
                true
            }

            else -> {

                false
            }
        }
    }
}
