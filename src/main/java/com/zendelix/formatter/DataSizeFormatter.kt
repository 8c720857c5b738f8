/*
 * Pairs a byte count with the stored context and locale by building a DataSize.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.localization.DataSize
import java.util.Locale

class DataSizeFormatter internal constructor(private val context: Context, private val locale: Locale) {

    fun fromBytes(bytes: Long) = DataSize(context, locale, bytes)
}
