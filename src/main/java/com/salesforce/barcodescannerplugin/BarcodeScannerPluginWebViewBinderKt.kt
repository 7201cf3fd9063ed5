@file:JvmName("BarcodeScannerPluginWebViewBinderKt")

package com.salesforce.barcodescannerplugin

/**
 * Returns a binder that can be bound to a Nimbus Runtime.
 */
fun BarcodeScannerPlugin.webViewBinder(): BarcodeScannerPluginWebViewBinder {
    // Each call builds a new binder around this plugin.
    return BarcodeScannerPluginWebViewBinder(this)
}
