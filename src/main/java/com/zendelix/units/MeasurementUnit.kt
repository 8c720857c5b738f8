/*
 * Maps each unit to a label string and a spoken plural resource, both filled by replacing the
 * literal {0}. localize inserts an already formatted value; getAccessibilityString chooses the
 * plural form from the raw number and inserts the formatted one.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.resources.R

/**
 * A unit's label, e.g. "{0} km", and its spoken plural, e.g. "{0} kilometers".
 */
enum class MeasurementUnit(private val labelResId: Int, private val spokenResId: Int) {
    MILLIMETER(R.string.unit_millimeter, R.plurals.unit_millimeter_spoken),
    CENTIMETER(R.string.unit_centimeter, R.plurals.unit_centimeter_spoken),
    METER(R.string.unit_meter, R.plurals.unit_meter_spoken),
    KILOMETER(R.string.unit_kilometer, R.plurals.unit_kilometer_spoken),
    SQUARE_KILOMETER(R.string.unit_square_kilometer, R.plurals.unit_square_kilometer_spoken),
    KILOMETERS_PER_HOUR(R.string.unit_kilometers_per_hour, R.plurals.unit_kilometers_per_hour_spoken),
    MINUTES_PER_KILOMETER(R.string.unit_minutes_per_kilometer, R.plurals.unit_minutes_per_kilometer_spoken),
    METERS_PER_MINUTE(R.string.unit_meters_per_minute, R.plurals.unit_meters_per_minute_spoken),
    KILOMETERS_PER_MINUTE(R.string.unit_kilometers_per_minute, R.plurals.unit_kilometers_per_minute_spoken),
    INCH(R.string.unit_inch, R.plurals.unit_inch_spoken),
    FOOT(R.string.unit_foot, R.plurals.unit_foot_spoken),
    MILE(R.string.unit_mile, R.plurals.unit_mile_spoken),
    SQUARE_MILE(R.string.unit_square_mile, R.plurals.unit_square_mile_spoken),
    MILES_PER_HOUR(R.string.unit_miles_per_hour, R.plurals.unit_miles_per_hour_spoken),
    MINUTES_PER_MILE(R.string.unit_minutes_per_mile, R.plurals.unit_minutes_per_mile_spoken),
    FEET_PER_MINUTE(R.string.unit_feet_per_minute, R.plurals.unit_feet_per_minute_spoken),
    MILES_PER_MINUTE(R.string.unit_miles_per_minute, R.plurals.unit_miles_per_minute_spoken),
    BEAUFORT(R.string.unit_beaufort, R.plurals.unit_beaufort_spoken),
    DEGREE_CELSIUS(R.string.unit_degree_celsius, R.plurals.unit_degree_celsius_spoken),
    DEGREE_FAHRENHEIT(R.string.unit_degree_fahrenheit, R.plurals.unit_degree_fahrenheit_spoken),
    DEGREES(R.string.unit_degrees, R.plurals.unit_degrees_spoken),
    PERCENT(R.string.unit_percent, R.plurals.unit_percent_spoken);

    /**
     * Every {0} in the label is replaced; a label without one comes back unchanged.
     */
    fun localize(context: Context, value: String): String = context.getString(labelResId).replace("{0}", value)

    /**
     * A fraction takes the plural form for 2, so "1.5 kilometers". The app ships English texts
     * only, so the German rule changes nothing.
     */
    fun getAccessibilityString(
        context: Context,
        number: Double,
        formattedNumber: String,
        rules: List<UnitFormat.Rule>
    ): String {
        // Whole numbers select by their own value, 1.0 giving the singular and 3.0 the plural; any
        // fraction or NaN uses 2. Values beyond Int range become Int.MAX_VALUE.
        val quantity = if (number == Math.rint(number)) number.toInt() else 2
        // The quantity only picks the form; the text comes from formattedNumber, so the display
        // format stays the caller's.
        return context.resources.getQuantityString(spokenResId, quantity).replace("{0}", formattedNumber)
    }
}
