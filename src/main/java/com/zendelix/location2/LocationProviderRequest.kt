/*
 * Holds the settings for a location update request, with the minimum receive interval derived as a
 * third of the requested interval.
 */
package com.zendelix.location2

class LocationProviderRequest(interval: Long) {
    private val interval: Long? = interval
    /**
     * Integer division rounds down, so an interval of 1000 gives 333.
     */
    private val minInterval: Long? = interval / 3
    private val playServicesAllowed: Boolean = true
    private val minRealTimeNanos: Long? = null

    fun getInterval(): Long? = interval
    fun getMinReceiveInterval(): Long? = minInterval
    fun getPlayServicesAllowed(): Boolean = playServicesAllowed
    fun getMinRealTimeNanos(): Long? = minRealTimeNanos
}
