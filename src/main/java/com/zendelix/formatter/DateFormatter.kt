package com.zendelix.formatter

import android.content.Context
import com.zendelix.localization.Date2

class DateFormatter internal constructor(private val context: Context) {

    fun fromMillis(millis: Long): Date2 = Date2.fromMillis(context, millis)

    /** An ISO 8601 date, with or without time; null or unreadable text gives the epoch. */
    @JvmOverloads
    fun fromFormattedString(iso8601Date: String?, timeZoneID: String? = null): Date2 =
        Date2.fromFormattedString(context, iso8601Date, timeZoneID)
}
