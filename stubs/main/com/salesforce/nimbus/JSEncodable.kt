// Stand-in for the JavaScript bridge library (com.salesforce.nimbus): values passed from native code to JavaScript.
package com.salesforce.nimbus

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The JSON format that plugin arguments are decoded from and results are encoded to.
 */
val NIMBUS_JSON_TYPE: Json = Json

/**
 * A value that can be written as a JavaScript value of type [EncodedType].
 */
interface JSEncodable<EncodedType> {
    fun encode(): EncodedType
}

/**
 * A string, number or boolean written as a JavaScript literal (a string is quoted and escaped).
 */
class PrimitiveJSONEncodable(private val value: Any) : JSEncodable<String> {
    override fun encode(): String = when (value) {
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}

/**
 * A @Serializable value written as JSON through its [serializer].
 */
class KotlinJSONEncodable<T>(
    private val value: T,
    private val serializer: SerializationStrategy<T>
) : JSEncodable<String> {
    override fun encode(): String = NIMBUS_JSON_TYPE.encodeToString(serializer, value)
}
