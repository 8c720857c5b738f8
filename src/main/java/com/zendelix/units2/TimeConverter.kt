/*
 * Converts milliseconds to fractional seconds, minutes and hours, and converts back. Conversions
 * to millis truncate toward zero through toLong.
 */
package com.zendelix.units2

class TimeConverter {

    fun millisToSeconds(milliseconds: Long) = milliseconds.toDouble() / 1000.0

    /**
     * Truncates toward zero; for example, 1999 ms gives 1.999 and then 1.
     */
    fun millisToSecondsInt(milliseconds: Long) = millisToSeconds(milliseconds).toInt()

    fun millisToMinutes(milliseconds: Long) = milliseconds.toDouble() / 60_000.0

    fun millisToHours(milliseconds: Long) = milliseconds.toDouble() / 3_600_000.0

    /**
     * For example, 1.5 hours gives 5_400_000 ms.
     */
    fun hoursToMillis(hours: Double) = (hours * 3_600_000.0).toLong()

    fun minutesToMillis(minutes: Double) = (minutes * 60_000.0).toLong()

    fun daysToMillis(days: Double) = (days * 86_400_000.0).toLong()

}
