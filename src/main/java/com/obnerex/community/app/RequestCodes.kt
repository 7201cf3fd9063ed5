package com.obnerex.community.app

/**
 * Request codes of the pending intents and notifications this app posts.
 */
object RequestCodes {
    /**
     * One code shared by every push notification and its deep-link pending intent for now.
     */
    const val tempRequestCode = 1
}
