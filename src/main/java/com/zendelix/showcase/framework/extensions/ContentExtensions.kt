package com.zendelix.showcase.framework.extensions

import android.content.Context
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** The address as text: street, "zipcode town" and (with [includeCountry]) the country, on lines or comma-separated. */
fun Address.formatAddress(multiline: Boolean, includeCountry: Boolean): String =
    listOfNotNull(street, listOfNotNull(zipcode, town).joinToString(" ").ifBlank { null }, country.takeIf { includeCountry })
        .filter { it.isNotBlank() }
        .joinToString(if (multiline) "\n" else ", ")

/** One "title: value" line per coordinate notation (a value alone when it has no title). */
@Suppress("UNUSED_PARAMETER")
fun List<CoordinatesItem>.formatCoordinates(context: Context): String =
    mapNotNull { item -> item.value?.let { if (item.title.isNullOrBlank()) it else "${item.title}: $it" } }.joinToString("\n")

/** A snippet without a position. */
fun OoiSnippet.hasNoCoordinates(): Boolean = point == null

/** A region's snippet carries its report's summary as teaser text; without one there is no report. */
fun AvalancheReportSnippet.isAvalancheAvailable(): Boolean = !teaserText.isNullOrBlank()
