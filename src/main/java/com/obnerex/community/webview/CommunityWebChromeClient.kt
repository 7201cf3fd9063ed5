/*
 * Cordova chrome client that answers geolocation prompts from the page using the app's location
 * permissions, passes file choosing to a FileChooserManager, and swallows console messages. When
 * both coarse and fine location permission are already held, the page is granted location at once.
 * Otherwise both permissions are requested through Cordova, and the page learns the outcome when
 * the result arrives. The Cordova interface is looked up lazily from the parent engine on the
 * first geolocation prompt.
 */
package com.obnerex.community.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.interfaces.Logger

import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.engine.SystemWebChromeClient

class CommunityWebChromeClient(
    activity: CommunitiesWebviewActivity,
    private val logger: Logger,
    parentEngine: CommunityWebViewEngine
) : SystemWebChromeClient(parentEngine) {

    /**
     * The fallback calls SystemWebChromeClient's own file chooser.
     */
    private val fileChooserManager = FileChooserManager(activity) { webView, fileCallback, params ->
        super.onShowFileChooser(webView, fileCallback, params)
    }

    /**
     * Resolved through cordovaInterfaceProvider on first access, not at construction.
     */
    private val cordovaInterface: CordovaInterface by lazy { cordovaInterfaceProvider(parentEngine) }

    /**
     * Handle Geolocation Permission Asking
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        if (cordovaInterface.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            cordovaInterface.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The false third argument means WebView does not retain this grant for later prompts
            // from the origin.
            callback.invoke(origin, true, false)
        } else {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // An anonymous CordovaPlugin receives the result, and the page's callback waits until
            // it arrives.
            cordovaInterface.requestPermissions(
                object : CordovaPlugin() {
                    override fun onRequestPermissionResult(
                        requestCode: Int,
                        requestedPermissions: Array<String>?,
                        grantResults: IntArray?
                    ) {
                        // granted only when every requested location permission was granted
                        val granted = grantResults != null && grantResults.size == permissions.size &&
                            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                        // Example: results [GRANTED, DENIED] give false, and an empty or null
                        // result, as from a cancelled request, also gives false.
                        callback.invoke(origin, granted, false)
                    }
                },
                PERMISSIONS_REQUEST_CODE_LOCATION,
                permissions
            )
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathsCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ) = fileChooserManager.onShowFileChooser(webView, filePathsCallback, fileChooserParams)

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        fileChooserManager.onImageFileSelected(resultCode, intent)
    }

    // <editor-fold defaultstate="collapsed" desc="Console Message Handling">

    // intentionally blank
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) = Unit
    /**
     * Returning true marks every console message as handled by this client.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true

    // </editor-fold>

    companion object {
        /**
         * Tags the location permission request sent through Cordova.
         */
        private const val PERMISSIONS_REQUEST_CODE_LOCATION = 60
    }
}
