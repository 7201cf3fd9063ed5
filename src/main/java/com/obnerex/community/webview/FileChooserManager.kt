package com.obnerex.community.webview

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Picks images for the page's file inputs: from the device's files or, with the camera permission,
 * a new photo. Inputs that accept other files go to [fallback], with accept types that Android
 * knows (see [MimeTypeFileParams]).
 *
 * The activity must route the result of [REQUEST_CODE_IMAGE_FILE] to [onImageFileSelected] and
 * the permission result of [REQUEST_CODE_PERMISSIONS] to [handlePermissionsResult].
 */
class FileChooserManager(
    private val activity: Activity,
    private val fallback: (WebView?, ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean
) {

    /** The page's callback of the picker that is open or waits on the permission. */
    private var pendingCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Taken when the picker is asked for and used when it opens, possibly only after the
     * permission answer.
     */
    private var allowMultiple = false

    /** Where the camera writes the photo, while the picker is open. */
    private var photoUri: Uri? = null

    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Null callback or params, or any accept type that is not an image, go to the fallback.
        // Its result is returned as is, so the web view knows whether the fallback took the
        // callback.
        if (filePathCallback == null || fileChooserParams == null || !fileChooserParams.acceptsOnlyImages()) {
            return fallback(webView, filePathCallback, fileChooserParams?.let(::MimeTypeFileParams))
        }
        // Only one picker at a time: an earlier one that never answered is cancelled.
        deliver(null)
        pendingCallback = filePathCallback
        allowMultiple = fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openPicker(withCamera = true)
        } else {
            // The picker opens later, from handlePermissionsResult.
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS)
        }
        // True promises the web view an answer on the callback, given here or after the permission
        // result.
        return true
    }

    /**
     * Opens the waiting picker, with the camera only if the permission was granted.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // A result that arrives after the callback was already answered opens nothing.
        if (requestCode != REQUEST_CODE_PERMISSIONS || pendingCallback == null) return
        // An empty grantResults, as from an interrupted request, counts as denied, so the picker
        // opens without the camera.
        openPicker(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        // Taken and cleared first, so each photo entry is handled only once.
        val photo = photoUri
        photoUri = null
        val clipData = intent?.clipData
        // Several picks come in clipData and a single one in data. A camera result may carry
        // neither, so the photo entry stands for it.
        val uris = when {
            // Any result but OK answers null, which the web view takes as a cancel.
            resultCode != Activity.RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            intent?.data != null -> arrayOf(intent.data!!)
            else -> photo?.let { arrayOf(it) }
        }
        // The empty photo entry is removed unless the camera filled it.
        if (photo != null && uris?.contains(photo) != true) {
            activity.contentResolver.delete(photo, null, null)
        }
        deliver(uris)
    }

    private fun openPicker(withCamera: Boolean) {
        val picker = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        // A null title leaves the chooser its default title.
        val chooser = Intent.createChooser(picker, null)
        if (withCamera) {
            // With no photo entry, the chooser offers only the picker. Otherwise the camera is
            // given the entry to write into and the grant to write it.
            photoUri = newPhotoUri()?.also { uri ->
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            }
        }
        try {
            activity.startActivityForResult(chooser, REQUEST_CODE_IMAGE_FILE)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the chooser, the page still gets its answer (null), and any
            // photo entry is removed.
            onImageFileSelected(Activity.RESULT_CANCELED, null)
        }
    }

    /** A new entry in the device's pictures for the camera to write; null where none can be made. */
    private fun newPhotoUri(): Uri? = try {
        // If insert throws or returns null, there is no camera option.
        activity.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                // The time in milliseconds keeps the names of separate photos apart, e.g.
                // "IMG_<millis>.jpg".
                put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
        )
    } catch (e: Exception) {
        null
    }

    private fun deliver(uris: Array<Uri>?) {
        // Cleared after answering, so no callback gets a second value.
        pendingCallback?.onReceiveValue(uris)
        pendingCallback = null
    }

    /** True when every accept type (a MIME type or an extension such as ".jpg") is an image type. */
    private fun WebChromeClient.FileChooserParams.acceptsOnlyImages(): Boolean {
        // An accept type may hold a comma-separated list: "image/png, .jpg" gives "image/png" and
        // ".jpg". Blank entries are dropped.
        val types = acceptTypes.flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }
        // No accept types means any file, so that case goes to the fallback.
        return types.isNotEmpty() && types.all { type ->
            val mimeType = if (type.startsWith(".")) {
                // An extension is looked up in Android's MIME table; an unknown one gives null and
                // fails the check.
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1).lowercase())
            } else {
                type
            }
            mimeType?.startsWith("image/") == true
        }
    }

    companion object {
        /**
         * The activity routes results by these codes, so they must differ from its other request
         * codes.
         */
        const val REQUEST_CODE_IMAGE_FILE = 1523
        const val REQUEST_CODE_PERMISSIONS = 615432
    }
}
