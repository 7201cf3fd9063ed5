package com.obnerex.community.navigation

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The web app's native navigation (its JSON), as last reported.
 */
@Entity
class NativeNavigation(var payloadJson: String = "") {
    /**
     * An id of 0 makes ObjectBox assign a new id when the object is put.
     */
    @Id
    var id: Long = 0
}

/**
 * True for a JSON object or array.
 */
val String?.isValid: Boolean
    get() = this != null && try {
        // Only the first JSON value is read, so text after it is not checked. A JSON string,
        // number or parse error gives false.
        JSONTokener(this).nextValue().let { it is JSONObject || it is JSONArray }
    } catch (e: Exception) {
        false
    }
