// Stand-in for the marketing push SDK: this device's registration with the push app (its
// device id and the contact it belongs to), kept on the device.
package com.salesforce.marketingcloud.registration

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudSdk
import java.util.UUID

class RegistrationManager internal constructor(context: Context) {

    private val preferences =
        context.getSharedPreferences(MarketingCloudSdk.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Made once per install.
     */
    val deviceId: String = preferences.getString(DEVICE_ID_KEY, null)
        ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(DEVICE_ID_KEY, it).apply()
        }

    val contactKey: String?
        get() = preferences.getString(CONTACT_KEY_KEY, null)

    fun edit(): Editor = Editor()

    /**
     * Changes take effect on [commit].
     */
    inner class Editor internal constructor() {
        private var contactKey: String? = null

        fun setContactKey(contactKey: String): Editor = apply { this.contactKey = contactKey }

        fun commit(): Boolean = preferences.edit().apply {
            contactKey?.let { putString(CONTACT_KEY_KEY, it) }
        }.commit()
    }

    private companion object {
        const val DEVICE_ID_KEY = "deviceId"
        const val CONTACT_KEY_KEY = "contactKey"
    }
}
