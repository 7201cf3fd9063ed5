package com.obnerex.community.push

/**
 * The kind of notification a push announces, as its payload names it.
 */
sealed class NotificationType {
    /**
     * A notification type of the org, by its API [name].
     */
    data class Custom(val name: String) : NotificationType()

    /**
     * The payload names no type.
     */
    object Unknown : NotificationType()

    companion object {
        /**
         * Both null and "" map to Unknown, so Custom never holds an empty name.
         */
        fun of(name: String?): NotificationType =
            if (name.isNullOrEmpty()) Unknown else Custom(name)
    }
}
