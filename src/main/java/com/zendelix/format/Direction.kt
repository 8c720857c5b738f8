package com.zendelix.format

import android.content.Context
import com.zendelix.resources.StringIds

/**
 * Each constant pairs a short and a long string resource.
 */
enum class Direction(private val code: String, private val resIdShort: Int, private val resIdLong: Int) {

    NORTH("N", StringIds.DirectionResIds.northShort, StringIds.DirectionResIds.northLong),
    SOUTH("S", StringIds.DirectionResIds.southShort, StringIds.DirectionResIds.southLong),
    EAST("E", StringIds.DirectionResIds.eastShort, StringIds.DirectionResIds.eastLong),
    WEST("W", StringIds.DirectionResIds.westShort, StringIds.DirectionResIds.westLong),
    NORTH_EAST("NE", StringIds.DirectionResIds.northEastShort, StringIds.DirectionResIds.northEastLong),
    SOUTH_EAST("SE", StringIds.DirectionResIds.southEastShort, StringIds.DirectionResIds.southEastLong),
    NORTH_WEST("NW", StringIds.DirectionResIds.northWestShort, StringIds.DirectionResIds.northWestLong),
    SOUTH_WEST("SW", StringIds.DirectionResIds.southWestShort, StringIds.DirectionResIds.southWestLong);

    /**
     * Localized direction display string.
     *
     * @param context   the [Context] for getting the localized string.
     * @param outputFormat   the output format.
     * @return  the localized direction string.
     */
    fun format(context: Context, outputFormat: OutputFormat = OutputFormat.SHORT): String = when (outputFormat) {
        // Only ACCESSIBILITY_LABEL selects the long string; every other format, including the
        // default SHORT, uses the short one.
        OutputFormat.ACCESSIBILITY_LABEL -> context.getString(resIdLong)
        else -> context.getString(resIdShort)
    }

    /**
     * fromLongitude and fromLatitude map zero to EAST and NORTH, since only strictly negative
     * values count as WEST or SOUTH.
     */
    companion object {

        /**
         * Returns an compass direction instance for the given `longitude`.
         *
         * @param longitude The Longitude (East or West).
         * @return the compass direction instance.
         */
        internal fun fromLongitude(longitude: Double) = if (longitude < 0) WEST else EAST

        /**
         * Returns an compass direction instance for the given `latitude`.
         *
         * @param latitude The Latitude (North or South).
         * @return the compass direction instance.
         */
        internal fun fromLatitude(latitude: Double) = if (latitude < 0) SOUTH else NORTH

        /**
         * Returns an compass direction instance for the given `degree`.
         *
         * @param degree The direction degree.
         * @return the compass direction instance.
         */
        internal fun fromDegree(degree: Int): Direction {
            // Normalizing first lets negative or large degrees use one table, e.g. -10 becomes 350
            // and maps to NORTH.
            val normalizedValue = normalize(degree)
            // Branches must stay in ascending order because each one relies on the earlier ones
            // having excluded lower values. NORTH covers both ends, 0..22 and 338..359, and 45
            // gives NORTH_EAST.
            return when {
                normalizedValue < 23 -> NORTH
                normalizedValue < 68 -> NORTH_EAST
                normalizedValue < 113 -> EAST
                normalizedValue < 158 -> SOUTH_EAST
                normalizedValue < 203 -> SOUTH
                normalizedValue < 248 -> SOUTH_WEST
                normalizedValue < 293 -> WEST
                normalizedValue < 338 -> NORTH_WEST
                else -> NORTH
            }
        }

        /**
         * Normalizes a direction degree into the range 0..359. The value `360` normalizes to `0`.
         *
         * @param degree The degree value.
         * @return the normalized degree.
         */
        internal fun normalize(degree: Int): Int {
            var nonNegativeValue = degree
            // Kotlin's % keeps the sign of the dividend, so the value is lifted to non-negative
            // before the remainder, e.g. -370 becomes 350.
            while (nonNegativeValue < 0) {
                nonNegativeValue += 360
            }

            return nonNegativeValue % 360
        }

    }

}
