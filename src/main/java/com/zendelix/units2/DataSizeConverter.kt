/*
 * Converts between bytes, kilobytes, megabytes and gigabytes, a factor of 1024 each step;
 * bytesToKilobytes takes a Long and returns a fraction, e.g. 1536 bytes gives 1.5.
 */
package com.zendelix.units2

/** Binary units: one kilobyte is 1024 bytes. */
class DataSizeConverter {

    fun kilobytesToBytes(kilobytes: Double) = kilobytes * 1024.0

    fun bytesToKilobytes(bytes: Long) = bytes / 1024.0

    fun kilobytesToMegabytes(kilobytes: Double) = kilobytes / 1024.0

    fun megabytesToKilobytes(megabytes: Double) = megabytes * 1024.0

    fun megabytesToGigabytes(megabytes: Double) = megabytes / 1024.0

    fun gigabytesToMegabytes(gigabytes: Double) = gigabytes * 1024.0
}
