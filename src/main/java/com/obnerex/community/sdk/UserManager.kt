/*
 * Exposes the current user and auth state, with suspending refresh and logout calls and a plain
 * login.
 */
package com.obnerex.community.sdk

import android.app.Activity

interface UserManager {
    val user: User
    val authState: AuthState

    suspend fun refreshSession()
    suspend fun refresh()
    fun login()
    suspend fun logout(frontActivity: Activity? = null, showLoginPage: Boolean = true)
}
