/*
 * Groups Android string resource ids under nested objects so callers can reach them by name. Each
 * value is the generated Int id, not the text, so showing it still needs a Context or Resources to
 * resolve it.
 */
package com.zendelix.resources

object StringIds {

    /**
     * Holds a short and a long label for each of the eight compass directions, plus the four
     * data-size unit labels from bytes to gigabytes.
     */
    object DirectionResIds {
        val northShort = R.string.direction_north_short
        val northLong = R.string.direction_north_long
        val southShort = R.string.direction_south_short
        val southLong = R.string.direction_south_long
        val eastShort = R.string.direction_east_short
        val eastLong = R.string.direction_east_long
        val westShort = R.string.direction_west_short
        val westLong = R.string.direction_west_long
        val northEastShort = R.string.direction_north_east_short
        val northEastLong = R.string.direction_north_east_long
        val southEastShort = R.string.direction_south_east_short
        val southEastLong = R.string.direction_south_east_long
        val northWestShort = R.string.direction_north_west_short
        val northWestLong = R.string.direction_north_west_long
        val southWestShort = R.string.direction_south_west_short
        val southWestLong = R.string.direction_south_west_long
        val dataSizeBytes = R.string.data_size_bytes
        val dataSizeKilobytes = R.string.data_size_kilobytes
        val dataSizeMegabytes = R.string.data_size_megabytes
        val dataSizeGigabytes = R.string.data_size_gigabytes
    }
}
