/*
 * Turns a span of time held in milliseconds into localized text: a compact duration, a
 * spoken-style accessibility string, a zero-padded h:mm:ss clock, an hours value, and "remaining"
 * or "last updated" phrases. Instances come only from the companion factories, which convert
 * hours, days or minutes to milliseconds first. Each public method splits the span into days,
 * hours, minutes and seconds on its own, chooses a string or plural resource by which units are
 * nonzero, and fills it through PlaceholderFormatter. The fields are read-only, so the methods
 * share no mutable state and can be called in any order.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.localization.R
import com.zendelix.units2.UnitConversions
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Only formatHours reads locale; every other method takes its wording from the context's resources
 * alone.
 */
class Time private constructor(
    private val context: Context,
    private val locale: Locale,
    private val millis: Long
) {
    fun formatDuration(): String {
        return formatDuration(false)
    }

    /**
     * Days come from whole minutes, hours wrap at 24 and minutes at 60; for example 93,780,000 ms
     * is 1563 minutes, giving 1 day, 2 hours and 3 minutes and the days_hours_minutes text.
     * Seconds can appear only while the span is under one hour.
     */
    fun formatDuration(showSeconds: Boolean): String {
        val allMinutes = UnitConversions.time().millisToMinutes(millis).toInt()
        // A negative span is treated as zero, so it comes out as 0 minutes (or 0 seconds when
        // showSeconds is set).
        val minutes = if (allMinutes < 0) 0 else allMinutes // avoid negative values

        val days = (minutes / (60 * 24f)).toInt()
        val hours = (minutes / 60f).toInt() % 24
        val min = minutes % 60
        var sec = UnitConversions.time().millisToSeconds(millis).toInt().coerceAtLeast(0)
        sec %= 60

        // Each branch maps the chosen text's positional markers onto named keys, so the four
        // setters after this expression can fill whichever units that text uses without knowing
        // which branch ran.
        val placeholderFormatter =
            if (days == 0) {
                if (hours == 0) {
                    if (min == 0) {
                        if (showSeconds) {
                            PlaceholderFormatter.from(
                                context,
                                R.string.duration_seconds
                            )
                                .applyPlaceholderMapping("{0}", "{value_seconds}")
                        } else {
                            PlaceholderFormatter.from(context, R.string.duration_minutes)
                                .applyPlaceholderMapping("{0}", "{value_minutes}")
                        }
                    } else {
                        PlaceholderFormatter.from(context, if (showSeconds) R.string.duration_minutes_seconds else R.string.duration_minutes)
                            .applyPlaceholderMapping("{0}", "{value_minutes}")
                            .applyPlaceholderMapping("{1}", "{value_seconds}")
                    }
                } else {
                    // With showSeconds set and zero minutes, this still picks the
                    // hours-and-minutes text, so the minutes show as 0 rather than the seconds
                    // being added.
                    PlaceholderFormatter.from(
                        context, if (min == 0 && !showSeconds) {
                            R.string.duration_hours
                        } else {
                            R.string.duration_hours_minutes
                        }
                    )
                        .applyPlaceholderMapping("{0}", "{value_hours}")
                        .applyPlaceholderMapping("{1}", "{value_minutes}")
                }
            } else {
                if (hours == 0) {
                    PlaceholderFormatter.from(
                        context,
                        if (min == 0) {
                            R.string.duration_days
                        } else {
                            R.string.duration_days_minutes
                        }
                    )
                        .applyPlaceholderMapping("{0}", "{value_days}")
                        .applyPlaceholderMapping("{1}", "{value_minutes}")
                } else if (min == 0) {
                    PlaceholderFormatter.from(context, R.string.duration_days_hours)
                        .applyPlaceholderMapping("{0}", "{value_days}")
                        .applyPlaceholderMapping("{1}", "{value_hours}")
                } else {
                    PlaceholderFormatter.from(context, R.string.duration_days_hours_minutes)
                        .applyPlaceholderMapping("{0}", "{value_days}")
                        .applyPlaceholderMapping("{1}", "{value_hours}")
                        .applyPlaceholderMapping("{2}", "{value_minutes}")
                }
            }

        // All four values are set whatever branch was taken; a text that lacks a unit's key simply
        // does not show that unit.
        placeholderFormatter.daysParam(days.toString())
        placeholderFormatter.hoursParam(hours.toString())
        placeholderFormatter.minutesParam(min.toString())
        placeholderFormatter.secondsParam(sec.toString())

        return placeholderFormatter.format()
    }

    /**
     * Builds each unit from its own plural resource and joins the pieces with single spaces, so
     * the grammar follows each count. For example, 3,720,000 ms (62 minutes) becomes the 1-hour
     * plural followed by the 2-minute plural.
     */
    fun formatDurationAsAccessibilityString(showSeconds: Boolean): String {
        val allMinutes = UnitConversions.time().millisToMinutes(millis).toInt()
        val minutes = if (allMinutes < 0) 0 else allMinutes

        val days = (minutes / (60 * 24f)).toInt()
        val hours = (minutes / 60f).toInt() % 24
        val min = minutes % 60
        var sec = UnitConversions.time().millisToSeconds(millis).toInt().coerceAtLeast(0)
        sec %= 60

        if (days == 0) {
            if (hours == 0) {
                if (min == 0) {
                    if (showSeconds) {
                        return PlaceholderFormatter.from(
                            context,
                            R.plurals.seconds,
                            sec
                        ).format()
                    } else {
                        return PlaceholderFormatter.from(context, R.plurals.minutes, min).format()
                    }
                } else {
                    // Zero seconds are left out, so exactly 120,000 ms reads as two minutes only,
                    // even with showSeconds set.
                    if (showSeconds && sec != 0) {
                        return (PlaceholderFormatter.from(context, R.plurals.minutes, min).format()
                                + " " + PlaceholderFormatter.from(
                            context,
                            R.plurals.seconds,
                            sec
                        ).format())
                    } else {
                        return PlaceholderFormatter.from(context, R.plurals.minutes, min).format()
                    }
                }
            } else {
                if (min == 0) {
                    return PlaceholderFormatter.from(context, R.plurals.hours, hours).format()
                } else {
                    return (PlaceholderFormatter.from(context, R.plurals.hours, hours).format()
                            + " " + PlaceholderFormatter.from(context, R.plurals.minutes, min).format())
                }
            }
        } else {
            if (hours == 0) {
                if (min == 0) {
                    return PlaceholderFormatter.from(context, R.plurals.days, days).format()
                } else {
                    return (PlaceholderFormatter.from(context, R.plurals.days, days).format()
                            + " " + PlaceholderFormatter.from(context, R.plurals.minutes, min).format())
                }
            } else if (min == 0) {
                return (PlaceholderFormatter.from(context, R.plurals.days, days).format()
                        + " " + PlaceholderFormatter.from(context, R.plurals.hours, hours).format())
            } else {
                return (PlaceholderFormatter.from(context, R.plurals.days, days).format()
                        + " " + PlaceholderFormatter.from(context, R.plurals.hours, hours).format()
                        + " " + PlaceholderFormatter.from(context, R.plurals.minutes, min).format())
            }
        }
    }

    /**
     * Hours are not wrapped into days here, so 27 hours prints as 27; 3,723,000 ms gives
     * "01:02:03".
     */
    fun formatCrop(): String {
        val allMinutes = UnitConversions.time().millisToMinutes(millis).toInt()
        val minutes = if (allMinutes < 0) 0 else allMinutes // avoid negative values

        val hours = (minutes / 60.0f).toInt()
        val min = minutes % 60
        var sec = UnitConversions.time().millisToSeconds(millis).toInt().coerceAtLeast(0)
        sec %= 60

        var output = hours.toTwoDigitString()
        output += ":"
        output += min.toTwoDigitString()
        output += ":"
        output += sec.toTwoDigitString()

        return output
    }

    /**
     * Only values up to 9 get a leading zero, so 5 becomes "05" while 100 or more keeps all its
     * digits. Being a member extension, it is reachable only with a Time in scope.
     */
    fun Int.toTwoDigitString(): String {
        var twoDigit = this.toString()
        if (this <= 9) {
            twoDigit = "0$twoDigit"
        }
        return twoDigit
    }

    /**
     * The hour count is rendered by the caller's Format using this instance's locale, then placed
     * into the hours_value text.
     */
    fun formatHours(format: Format): String {
        val hours = UnitConversions.time().millisToHours(millis)
        return PlaceholderFormatter.from(context, R.string.hours_value)
            .valueParam(format.format(locale, hours))
            .format()
    }

    fun formatRemaining(): String {
        return formatTime(R.string.remaining_less_one_minute, R.string.remaining_time)
    }

    fun formatLastUpdated(): String {
        return formatTime(R.string.last_updated_less_one_minute, R.string.last_updated_time)
    }

    /**
     * Picks the "under one minute" text or the "at least one minute" text. The latter gets a
     * nested, pluralized hours-and-minutes phrase with the minutes rounded to the nearest whole
     * minute. TimeUnit conversions truncate, so hours is the whole-hour count and minutes and
     * seconds are the remainders.
     */
    private fun formatTime(lessOneMinuteResId: Int, atLeastOneMinuteResId: Int): String {
        var hours = TimeUnit.MILLISECONDS.toHours(millis)
        var minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.HOURS.toSeconds(hours) -
                TimeUnit.MINUTES.toSeconds(minutes)

        val formatter: PlaceholderFormatter

        // This test runs before rounding, so 0 hours, 0 minutes and 59 seconds stays in the
        // under-one-minute text instead of becoming one minute.
        if (hours == 0L && minutes == 0L) {
            // under one minute
            formatter = PlaceholderFormatter.from(context, lessOneMinuteResId)
        } else {
            // at least one minute
            formatter = PlaceholderFormatter.from(context, atLeastOneMinuteResId)

            // Only more than 30 seconds rounds up; exactly 30 rounds down. For example, 3,599,000
            // ms is 0 h 59 min 59 s, which becomes 60 minutes and carries to 1 hour 0 minutes.
            if (seconds > 30) {
                minutes += 1
                if (minutes == 60L) {
                    hours += 1
                    minutes = 0
                }
            }

            val replaceFormatter: PlaceholderFormatter

            // Zero minutes after rounding drops the minutes part, so a whole number of hours shows
            // only the hours plural.
            if (hours > 0) {
                if (minutes > 0) {
                    replaceFormatter = PlaceholderFormatter.from(
                        context,
                        R.string.hours_and_minutes
                    )
                        .firstParam(R.plurals.hours, hours.toInt())
                        .secondParam(R.plurals.minutes, minutes.toInt())
                } else {
                    replaceFormatter = PlaceholderFormatter.from(
                        context,
                        R.plurals.hours,
                        hours.toInt()
                    )
                }
            } else {
                replaceFormatter = PlaceholderFormatter.from(
                    context,
                    R.plurals.minutes,
                    minutes.toInt()
                )
            }

            // The already formatted hours/minutes phrase is inserted whole into the outer
            // remaining or last-updated text.
            formatter.valueAndUnitParam(replaceFormatter.format())
        }

        // Checked after rounding, so the carried hour counts. Times from 0 to 1000 hours inclusive
        // are shown; anything else gives the unknown text, even though a formatter was already built.
        return if (millis < 0 || hours.toInt() !in 0..1000) {
            // don't display negative time or more than 1000 hours
            context.getString(R.string.unknown)
        } else {
            formatter.format()
        }
    }

    companion object {
        /**
         * The factories do no range checks; negative or very large spans are handled, or clamped,
         * by the formatting methods themselves.
         */
        internal fun fromMillis(context: Context, locale: Locale, millis: Long): Time {
            return Time(context, locale, millis)
        }

        internal fun fromHours(context: Context, locale: Locale, hours: Double): Time {
            return Time(context, locale, UnitConversions.time().hoursToMillis(hours))
        }

        internal fun fromDays(context: Context, locale: Locale, days: Double): Time {
            return Time(context, locale, UnitConversions.time().daysToMillis(days))
        }

        internal fun fromMinutes(context: Context, locale: Locale, minutes: Double): Time {
            return Time(context, locale, UnitConversions.time().minutesToMillis(minutes))
        }
    }
}
