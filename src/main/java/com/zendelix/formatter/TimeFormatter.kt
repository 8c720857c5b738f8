/*
 * Hands on duration values in milliseconds, minutes, hours or days to Time's matching factory,
 * together with the stored context and locale.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.Time
import java.util.Locale

/**
 * The constructor is internal, so code outside the module gets one through
 * Formatter.timeFormatter.
 */
class TimeFormatter internal constructor(private val context: Context, private val locale: Locale) {

    fun fromMillis(millis: Long): Time = Time.fromMillis(context, locale, millis)

    fun fromMinutes(minutes: Double): Time = Time.fromMinutes(context, locale, minutes)

    fun fromHours(hours: Double): Time = Time.fromHours(context, locale, hours)

    fun fromDays(days: Double): Time = Time.fromDays(context, locale, days)
}
