/*
 * Wraps an epoch-millisecond instant together with a Context and formats it three ways: a
 * device-locale date through DateUtils, a fixed ISO 8601 string in GMT, and a plain day string for
 * accessibility. Instances come only from the companion factories. fromFormattedString parses an
 * ISO date-time, falls back to a date-only parse, and ends up at millis 0 (the epoch) when the
 * input is blank or both parses fail.
 */
package com.zendelix.localization

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Date2 private constructor(
        private val context: Context,
        val millis: Long
) {
    @JvmOverloads
    fun formatWithFlags(flags: Int = DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE): String {
        return DateUtils.formatDateTime(context, millis, flags)
    }

    fun formatIso8601GMT(): String {
        // Locale.US keeps the digits ASCII. The literal 'Z' is only accurate because the next line
        // forces the GMT zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(Date(millis))
    }

    fun formatDateAsAccessibilityString(): String {
        // In the device's zone, so the day is the one formatWithFlags shows.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return format.format(Date(millis))
    }

    companion object {

        internal fun getAbbreviatedMonthString(month: Int): String {
            val cal = Calendar.getInstance().clone() as Calendar
            // The day is set to 1 before the month so that lenient rollover cannot shift the
            // month. For example, on the 31st, setting month 1 (February) would resolve into
            // March.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.MONTH, month)
            // "LLL" is the stand-alone abbreviated month name in the default locale, and month is
            // a zero-based Calendar month index.
            val format = SimpleDateFormat("LLL", Locale.getDefault())
            return format.format(cal.time)
        }

        internal fun fromMillis(context: Context, millis: Long): Date2 {
            return Date2(context, millis)
        }

        internal fun fromFormattedString(context: Context, iso8601Date: String?, timeZoneID: String? = null): Date2 {
            var millis = 0L
            // The trim drops spaces and control characters, so whitespace-only input skips parsing
            // and keeps millis at 0.
            if (iso8601Date != null && iso8601Date.trim { it <= ' ' }.isNotEmpty()) {
                try {
                    // parse(String) does not have to consume the whole string, so
                    // "2020-01-02T03:04:05Z" parses with the Z ignored, and the zone comes from
                    // timeZoneID or GMT.
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    format.timeZone = TimeZone.getTimeZone(timeZoneID ?: "GMT")
                    // This throws ParseException when the start does not match. For example,
                    // "2020-01-02" fails at the missing 'T' and goes to the date-only fallback.
                    val date = format.parse(iso8601Date)
                    if (date != null) {
                        millis = date.time
                    }
                } catch (e: ParseException) {
                    // Fall back to a date without time
                    try {
                        // A date-only parse gives midnight of that day in the chosen zone.
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        format.timeZone = TimeZone.getTimeZone(timeZoneID ?: "GMT")
                        val date = format.parse(iso8601Date)
                        if (date != null) {
                            millis = date.time
                        }
                    } catch (e1: ParseException) {
                        // If this parse also fails, millis stays 0.
                        e1.printStackTrace()
                    } catch (e1: NumberFormatException) {
                        e1.printStackTrace()
                    }
                } catch (e: NumberFormatException) {
                    // Fall back to a date without time
                    try {
                        // Same date-only fallback as the ParseException branch above.
                        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        format.timeZone = TimeZone.getTimeZone(timeZoneID ?: "GMT")
                        val date = format.parse(iso8601Date)
                        if (date != null) {
                            millis = date.time
                        }
                    } catch (e1: ParseException) {
                        e1.printStackTrace()
                    } catch (e1: NumberFormatException) {
                        e1.printStackTrace()
                    }
                }
            }
            return fromMillis(context, millis)
        }
    }
}
