// Stand-in for the JavaScript bridge library (com.salesforce.nimbus): a native object that a Binder exposes to a
// web page.
package com.salesforce.nimbus

/**
 * A native feature that a [Binder] makes callable from JavaScript.
 */
interface Plugin
