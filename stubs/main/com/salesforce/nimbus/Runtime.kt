// Stand-in for the JavaScript bridge library (com.salesforce.nimbus): calls from native code into the page.
package com.salesforce.nimbus

/**
 * Runs JavaScript functions of the page in [JavascriptEngine].
 */
interface Runtime<JavascriptEngine, EncodedType> {
    /**
     * Calls the page's function [functionName] with [args], each encoded as a JavaScript value
     * (null gives `null`); [callback], when given, receives what the call returned.
     */
    fun invoke(
        functionName: String,
        args: Array<JSEncodable<EncodedType>?>,
        callback: ((EncodedType?) -> Unit)?
    )
}
