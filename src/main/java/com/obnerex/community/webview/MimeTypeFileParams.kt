/*
 * Wraps a file chooser's parameters and normalizes their accept types into MIME types that
 * Android's MimeTypeMap recognizes. getAcceptTypes turns the raw entries into a deduplicated list
 * of known MIME types. createIntent builds its chooser intent from that filtered list rather than
 * the raw one. The remaining getters pass straight through to the wrapped params.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient

class MimeTypeFileParams(private val fileChooserParams: WebChromeClient.FileChooserParams) : WebChromeClient.FileChooserParams() {

    override fun getAcceptTypes(): Array<String> {

        val acceptTypes = fileChooserParams.acceptTypes
        val mimeTypes = extractValidMimeTypes(acceptTypes)

        if (mimeTypes.isEmpty()) {

            return arrayOf("*/*")
        }

        return mimeTypes.toTypedArray()
    }

    override fun createIntent(): Intent {

        val intent = fileChooserParams.createIntent()
        // This goes through the filtered getAcceptTypes, so the array is never empty.
        val mimeTypes = acceptTypes

        if (mimeTypes.size == 1) {

            intent.type = mimeTypes[0]
        } else {

            intent.type = "*/*"
            // When there are several types, the intent type is broadened, and the exact list is
            // passed as an extra.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }

        return intent
    }

    private fun extractValidMimeTypes(mimeTypes: Array<String>): List<String> {

        val validMimeTypes = mutableListOf<String>()
        // Commas are split only when there is exactly one entry. With several entries, each entry
        // is taken whole.
        val mimeTypeList = if (mimeTypes.size == 1 && mimeTypes[0].contains(",")) {

            ArrayList(mimeTypes[0].split(","))
        } else {

            mimeTypes.toList()
        }

        val map = MimeTypeMap.getSingleton()

        for (acceptType in mimeTypeList) {

            if (acceptType.trim().startsWith(".")) {

                // This drops the leading dot so the map can be queried by bare extension.
                val extension = acceptType.trim().substring(1, acceptType.trim().length)
                val mimeType = map.getMimeTypeFromExtension(extension)

                if (mimeType != null && !validMimeTypes.contains(mimeType)) {

                    validMimeTypes.add(mimeType)
                }
            } else {

                val mimeType = acceptType.trim()

                // A bare type is kept only if the map knows an extension for it. Anything else is
                // dropped.
                if (map.getExtensionFromMimeType(mimeType) != null && !validMimeTypes.contains(mimeType)) {

                    validMimeTypes.add(mimeType)
                }
            }
        }

        return validMimeTypes
    }

    override fun getFilenameHint(): String? = fileChooserParams.filenameHint

    override fun getMode(): Int = fileChooserParams.mode

    override fun getTitle(): CharSequence? = fileChooserParams.title

    override fun isCaptureEnabled(): Boolean = fileChooserParams.isCaptureEnabled
}
