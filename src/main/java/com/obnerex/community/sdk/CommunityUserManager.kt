/*
 * Keeps the current community user, rebuilt from the SDK's account manager either as a guest or as
 * a logged-in user with its own REST client and analytics instance. Rebuilds, token refreshes and
 * logouts are all submitted to one single-thread executor, so they run one after another, and each
 * rebuilt user is published through an AtomicReference that readers see without waiting.
 */
package com.obnerex.community.sdk

import android.app.Activity
import com.obnerex.community.app.await
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

class CommunityUserManager(
    private val sdkManager: CommunitySDKManager
) : UserManager {

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Blocks construction until the first user is built on the executor thread, so user and
     * authState always have a value.
     */
    private val atomicUser = AtomicReference(executor.submit<User> { refreshUnsafe() }.get())

    override val user: User get() = atomicUser.get()

    override val authState: AuthState get() {
        // A logout in progress takes precedence over whatever user is stored.
        return if (sdkManager.isLoggingOut) {
            AuthState.LoggingOut
        } else {
            when (atomicUser.get()) {
                is User.Guest -> AuthState.NotLoggedIn
                is User.LoggedIn -> AuthState.IsLoggedIn
            }
        }
    }

    private fun refreshUnsafe(): User {
        val account = sdkManager.userAccountManager.currentUser
        return if (account == null) {
            User.Guest(
                sdkManager.clientManager.peekUnauthenticatedRestClient(),
                SalesforceAnalyticsManager.getUnauthenticatedInstance()
            )
        } else {
            try {
                val restClient = sdkManager.clientManager.peekRestClient(account)
                val analyticsManager = SalesforceAnalyticsManager.getInstance(
                    account,
                    account.communityId
                )
                User.LoggedIn(restClient, account, analyticsManager)
            } catch (throwable: Throwable) {
                // Fall back to a guest user when the account's session can't be set up
                User.Guest(
                    sdkManager.clientManager.peekUnauthenticatedRestClient(),
                    SalesforceAnalyticsManager.getUnauthenticatedInstance()
                )
            }
        }
    }

    override suspend fun refresh() {
        val future = executor.submit<User> { refreshUnsafe() }
        await(future)
        // The stored user is replaced only after the rebuild completes, so readers keep seeing the
        // previous user until then.
        atomicUser.set(future.get())
    }

    override suspend fun refreshSession() {
        await(executor.submit<Unit> {
            // Checked on the executor thread against the last published user, so a stored guest
            // never triggers a token refresh.
            if (authState == AuthState.IsLoggedIn) {
                sdkManager.userAccountManager.refreshToken(sdkManager.userAccountManager.currentUser)
            }
        })
        refresh()
    }

    override suspend fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        await(executor.submit<Unit> {
            sdkManager.logout(frontActivity, showLoginPage)
        })
    }

    override fun login() {
        // Runs on the caller's thread, not the executor, and leaves the stored user unchanged
        // until refresh is called.
        sdkManager.userAccountManager.switchToNewUser()
    }
}
