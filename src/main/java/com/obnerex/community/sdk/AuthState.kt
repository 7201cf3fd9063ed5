/*
 * The user's login state, with logging out kept as its own step.
 */
package com.obnerex.community.sdk

enum class AuthState {
    IsLoggedIn,
    NotLoggedIn,
    LoggingOut,
}
