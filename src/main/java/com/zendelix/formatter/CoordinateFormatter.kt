/*
 * Renders a latitude/longitude pair as decimal degrees, degrees-minutes-seconds or a UTM grid
 * reference, chosen by the stored CoordinateType. Callers set the point with fromLatLng and, if
 * they want, the type, then call format; until those are set, the point is 0,0 and the type is
 * DECIMAL. The decimal and degree forms print absolute values, and Direction supplies the
 * hemisphere text; the separator between them depends on the OutputFormat. The UTM path wraps the
 * longitude, picks the zone and band letter, then runs a Transverse Mercator series that writes
 * easting and northing into fields that formatUtm reads straight back.
 */
package com.zendelix.formatter

import android.content.Context
import com.zendelix.format.Direction
import com.zendelix.format.Format
import com.zendelix.localization.CoordinateType
import com.zendelix.format.OutputFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class CoordinateFormatter internal constructor(private val context: Context, private val locale: Locale) {

    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    /**
     * Written by calculateNorthingAndEasting and read by formatUtm right after it; they hold only
     * the most recent UTM result.
     */
    private var easting: Double = 0.0
    private var northing: Double = 0.0

    private var coordinateType: CoordinateType = CoordinateType.DECIMAL

    // Public api

    fun fromLatLng(latitude: Double, longitude: Double): CoordinateFormatter {
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    fun type(type: CoordinateType): CoordinateFormatter {
        this.coordinateType = type
        return this
    }

    @JvmOverloads
    fun format(outputFormat: OutputFormat = OutputFormat.STANDARD): String =
        when (this.coordinateType) {
            CoordinateType.DECIMAL -> formatDecimal(outputFormat)
            CoordinateType.GEOGRAPHIC -> formatDegrees(outputFormat)
            // UTM ignores outputFormat, so its accessibility label is the same as its standard
            // text.
            CoordinateType.UTM -> formatUtm()
        }

    fun asAccessibilityString(): String =
        format(OutputFormat.ACCESSIBILITY_LABEL)

    // Private

    private fun formatLatitudeDegrees(outputFormat: OutputFormat): String =
        getCoordinateDegreesString(latitude) + formatLatitude(latitude, outputFormat)

    private fun formatLongitudeDegrees(outputFormat: OutputFormat): String =
        getCoordinateDegreesString(longitude) + formatLongitude(longitude, outputFormat)

    /**
     * Each half is degrees-minutes-seconds text followed by Direction's hemisphere text, with
     * latitude first.
     */
    private fun formatDegrees(outputFormat: OutputFormat): String =
        formatLatitudeDegrees(outputFormat) + latLngSeparator(outputFormat) + formatLongitudeDegrees(outputFormat)

    private fun formatDecimal(outputFormat: OutputFormat): String {
        // Numbers are formatted from abs values, so the sign never appears in them; the hemisphere
        // comes from Direction, which reads the signed values.
        val format = Format.dynamicDecimal(6, 6)
        return String.format(locale, "%s%s%s%s%s",
                format.format(locale, abs(latitude)),
                formatLatitude(latitude, outputFormat),
                latLngSeparator(outputFormat),
                format.format(locale, abs(longitude)),
                formatLongitude(longitude, outputFormat))
    }

    private fun latLngSeparator(outputFormat: OutputFormat): String =
        when (outputFormat) {
            // Only ACCESSIBILITY_LABEL uses a comma and a space; every other OutputFormat,
            // STANDARD included, uses a single space.
            OutputFormat.ACCESSIBILITY_LABEL -> ", "
            else -> " "
        }

    private fun formatUtm(): String {
        //Make sure the longitude is between -180.00 .. 179.9
        val longitudeTemp = longitude + 180 - floor((longitude + 180) / 360) * 360 - 180

        val utmZoneNumber = getUtmZoneNumber(latitude, longitudeTemp)
        val letterDesignator = this.getUtmLetterDesignator(latitude)
        calculateNorthingAndEasting(utmZoneNumber, latitude, longitudeTemp)
        // %.0f rounds easting and northing to whole metres, and the zone and letter print with no
        // space between them, e.g. 32U.
        return String.format(locale, "%d%s %.0f %.0f", utmZoneNumber, letterDesignator, easting, northing)
    }

    private fun getUtmZoneNumber(
        latitude: Double,
        longitude: Double
    ): Int {
        // Six-degree zones counted from -180: a longitude of 10 gives floor(190/6)+1 = 32, and
        // -180 gives zone 1.
        var zoneNumber = floor((longitude + 180) / 6).toInt() + 1

        // Between 56 and 64 north, longitudes 3 to 12 go into zone 32. This overrides the computed
        // 31 for longitudes 3 to 6.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zoneNumber = 32
        }

        // Special zones for Svalbard
        if (latitude >= 72.0 && latitude < 84.0) {
            // In the 72 to 84 band, longitudes from 0 to 42 map to zones 31, 33, 35 or 37.
            // Longitudes outside 0 to 42 keep the computed zone.
            if (longitude >= 0.0 && longitude < 9.0) {
                zoneNumber = 31
            } else if (longitude >= 9.0 && longitude < 21.0) {
                zoneNumber = 33
            } else if (longitude >= 21.0 && longitude < 33.0) {
                zoneNumber = 35
            } else if (longitude >= 33.0 && longitude < 42.0) {
                zoneNumber = 37
            }
        }
        return zoneNumber
    }

    private fun getUtmLetterDesignator(latitude: Double): String {
        // Stays 'Z' for latitudes above 84 or below -80, because none of the bands below match
        // them.
        var utmLetterDesignation = 'Z'
        // Bands are 8 degrees wide and exclude their upper bound, except X, which covers 72 to 84
        // with both ends included. For example, 50 falls in 48 to 56 and gives U.
        if (84 >= latitude && latitude >= 72)
        //X is repeated for 80-84N
            utmLetterDesignation = 'X'
        else if (72 > latitude && latitude >= 64)
            utmLetterDesignation = 'W'
        else if (64 > latitude && latitude >= 56)
            utmLetterDesignation = 'V'
        else if (56 > latitude && latitude >= 48)
            utmLetterDesignation = 'U'
        else if (48 > latitude && latitude >= 40)
            utmLetterDesignation = 'T'
        else if (40 > latitude && latitude >= 32)
            utmLetterDesignation = 'S'
        else if (32 > latitude && latitude >= 24)
            utmLetterDesignation = 'R'
        else if (24 > latitude && latitude >= 16)
            utmLetterDesignation = 'Q'
        else if (16 > latitude && latitude >= 8)
            utmLetterDesignation = 'P'
        else if (8 > latitude && latitude >= 0)
        //O is not used
            utmLetterDesignation = 'N'
        else if (0 > latitude && latitude >= -8)
            utmLetterDesignation = 'M'
        else if (-8 > latitude && latitude >= -16)
            utmLetterDesignation = 'L'
        else if (-16 > latitude && latitude >= -24)
            utmLetterDesignation = 'K'
        else if (-24 > latitude && latitude >= -32)
            utmLetterDesignation = 'J'
        else if (-32 > latitude && latitude >= -40)
        //I is not used
            utmLetterDesignation = 'H'
        else if (-40 > latitude && latitude >= -48)
            utmLetterDesignation = 'G'
        else if (-48 > latitude && latitude >= -56)
            utmLetterDesignation = 'F'
        else if (-56 > latitude && latitude >= -64)
            utmLetterDesignation = 'E'
        else if (-64 > latitude && latitude >= -72)
            utmLetterDesignation = 'D'
        else if (-72 > latitude && latitude >= -80)
            utmLetterDesignation = 'C'

        return String.format("%c", utmLetterDesignation)
    }

    private fun formatLongitude(
        longitude: Double,
        outputFormat: OutputFormat
    ): String {
        // Direction takes the signed longitude, while the caller prints the number from its
        // absolute value.
        return Direction.fromLongitude(longitude).format(context, outputFormat)
    }

    private fun formatLatitude(
        latitude: Double,
        outputFormat: OutputFormat
    ): String {
        return Direction.fromLatitude(latitude).format(context, outputFormat)
    }

    private fun calculateNorthingAndEasting(utmZoneNumber: Int, latitude: Double, longitude: Double) {
        // Transverse Mercator projection on the WGS84 ellipsoid
        val equatorialRadius = 6378137.0
        val eccentricSquared = 0.00669437999014
        val eccentricSquaredPrime = 0.0067394967422751
        val k0 = 0.9996
        val degreesToRadians = Math.PI / 180

        val latitudeRadians = latitude * degreesToRadians

        // Radius of curvature in the prime vertical, a / sqrt(1 - e² sin²φ), for this latitude.
        val radiusOfCurvature = equatorialRadius / sqrt(1 - sin(latitudeRadians) * eccentricSquared * sin(latitudeRadians))
        val parameterB = tan(latitudeRadians) * tan(latitudeRadians)
        val parameterG = cos(latitudeRadians) * eccentricSquaredPrime * cos(latitudeRadians)
        // Longitude offset from the zone's central meridian, scaled by cos φ. The meridian lies at
        // (zone-1)*6-180+3 degrees, so zone 32 is centred on 9°.
        val parameterC = cos(latitudeRadians) *
                (longitude * degreesToRadians - ((utmZoneNumber - 1) * 6 - 180 + 3) * degreesToRadians)
        // Meridional arc length from the equator to this latitude, computed as a series in e² with
        // terms up to sin 6φ.
        val parameterM = equatorialRadius * (
                (1 - eccentricSquared / 4 - 3 * eccentricSquared * eccentricSquared / 64 - 5 * eccentricSquared * eccentricSquared * eccentricSquared / 256) * latitudeRadians -
                        (3 * eccentricSquared / 8 + 3 * eccentricSquared * eccentricSquared / 32 + 45 * eccentricSquared * eccentricSquared * eccentricSquared / 1024)
                        * sin(2 * latitudeRadians) + (15 * eccentricSquared * eccentricSquared / 256 + 45 * eccentricSquared * eccentricSquared * eccentricSquared / 1024)
                        * sin(4 * latitudeRadians) -
                        35 * eccentricSquared * eccentricSquared * eccentricSquared / 3072 * sin(6 * latitudeRadians))

        // A series in parameterC up to the fifth power, plus a 500000 m false easting so that
        // points west of the central meridian stay positive.
        easting = radiusOfCurvature * k0 *
                (parameterC +
                        (1 - parameterB + parameterG) * parameterC * parameterC * parameterC / 6 +
                        (5 - 18 * parameterB + parameterB * parameterB + 72 * parameterG - 58 * eccentricSquaredPrime) * parameterC * parameterC * parameterC * parameterC * parameterC / 120) +
                500000.0

        // Arc length plus even powers of parameterC up to the sixth. At latitude 0, both M and tan
        // φ are 0, so the northing is 0.
        northing = k0 * (parameterM + radiusOfCurvature * tan(latitudeRadians) *
                (parameterC * parameterC / 2 +
                        (5 - parameterB + 9 * parameterG + 4 * parameterG * parameterG) * parameterC * parameterC * parameterC * parameterC / 24 +
                        (61 - 58 * parameterB + parameterB * parameterB + 600 * parameterG - 330 * eccentricSquaredPrime) * parameterC * parameterC * parameterC * parameterC * parameterC * parameterC / 720))

        // Southern latitudes get 10000000 m added so their northings stay positive; exactly 0 gets
        // no offset.
        if (latitude < 0) {
            northing += 10000000
        }
    }

    // Degrees, minutes and seconds of the absolute coordinate value
    private fun getCoordinateDegreesString(coordinate: Double): String {
        val coordinateTemp = abs(coordinate)
        val degrees = floor(coordinateTemp)
        var minuteTemp = coordinateTemp - degrees
        minuteTemp -= floor(minuteTemp)
        // Example: 12.5125 gives degrees 12, fraction 0.5125, minutes floor(30.75) = 30, and
        // seconds 60*(30.75-30) = 45.
        val minutes = floor(60 * minuteTemp)
        val seconds = 60 * (60 * minuteTemp - minutes)

        // Degrees are already floored, so roundToInt cannot round them up. Minutes are printed
        // through Format.integerDegree and seconds through Format.decimalDegree.
        var degreesMinSecString = "" + degrees.roundToInt() + '\u00b0'
        degreesMinSecString += Format.integerDegree().format(locale, minutes.roundToInt().toDouble()) + "\'"
        degreesMinSecString += Format.decimalDegree().format(locale, seconds) + "\""

        return degreesMinSecString
    }
}
