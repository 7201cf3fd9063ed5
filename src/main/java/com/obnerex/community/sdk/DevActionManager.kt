package com.obnerex.community.sdk

/**
 * The developer actions of the app. GlobalServices holds one; no screen offers an action yet.
 */
class DevActionManager
