// Stand-in for the JavaScript bridge library (com.salesforce.nimbus): the object that exposes one Plugin to one
// Runtime.
package com.salesforce.nimbus

/**
 * Exposes [plugin] to a [Runtime] under [pluginName]; the runtime calls [bind] when the binder is
 * attached and [unbind] when it is taken off.
 */
interface Binder<JavascriptEngine, EncodedType> {
    val plugin: Plugin
    val pluginName: String

    fun bind(runtime: Runtime<JavascriptEngine, EncodedType>)

    fun unbind(runtime: Runtime<JavascriptEngine, EncodedType>)
}
