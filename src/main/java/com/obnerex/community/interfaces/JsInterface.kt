package com.obnerex.community.interfaces

/**
 * An object added to the community web view; page scripts reach it as `window.<jsName>`.
 */
interface JsInterface {
    val jsName: String
}
