// Stand-in for the marketing push SDK: the outcome of MarketingCloudSdk.init.
package com.salesforce.marketingcloud

class InitializationStatus internal constructor(
    private val initStatus: Status,
    private val hasLocationsError: Boolean = false,
    private val hasMessagingPermissionError: Boolean = false,
    private val exception: Throwable? = null
) {
    enum class Status {
        SUCCESS,
        COMPLETED_WITH_DEGRADED_FUNCTIONALITY,
        FAILED
    }

    fun status(): Status = initStatus

    /**
     * Geofencing is on but the device has no location service.
     */
    fun locationsError(): Boolean = hasLocationsError

    /**
     * Geofencing is on but the user has not granted the location permission.
     */
    fun messagingPermissionError(): Boolean = hasMessagingPermissionError

    /**
     * Why the init failed, when it did.
     */
    fun unrecoverableException(): Throwable? = exception
}
