/*
 * Models the current user as either LoggedIn or Guest; both carry a RestClient and a
 * SalesforceAnalyticsManager, so code needing only those can take any User.
 */
package com.obnerex.community.sdk

import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient

sealed class User(
    open val restClient: RestClient,
    open val analyticsManager: SalesforceAnalyticsManager
) {

    /**
     * Only a logged-in user also carries a UserAccount.
     */
    data class LoggedIn(
        override val restClient: RestClient,
        val userAccount: UserAccount,
        override val analyticsManager: SalesforceAnalyticsManager
    ) : User(restClient, analyticsManager)

    data class Guest(
        override val restClient: RestClient,
        override val analyticsManager: SalesforceAnalyticsManager
    ) : User(restClient, analyticsManager)
}
