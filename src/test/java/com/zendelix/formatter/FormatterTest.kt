/*
 * Checks the strings Formatter.create builds for lengths, altitudes, speeds, temperatures, areas,
 * sizes, coordinates, directions, durations and dates. formatter() sets the JVM default locale and
 * writes both unit preferences before creating the Formatter, so each instance reflects the
 * settings of that call. Locale.setDefault is global, so the @After method puts back the locale
 * captured when the test class was built. Passing null as the unit system removes both preference
 * keys, which lets the locale decide the units.
 */
package com.zendelix.formatter

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.format.Format
import com.zendelix.format.OutputFormat
import com.zendelix.localization.CoordinateType
import com.zendelix.localization.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FormatterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /** The Formatter as the app creates it, after the user picked the unit system in the settings. */
    private fun formatter(unitSystem: String?, locale: Locale = Locale.US): Formatter {
        Locale.setDefault(locale)
        // commit() finishes the write before Formatter.create reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.preference_key_app_general_distance_unit_system), unitSystem)
            .putString(
                context.getString(R.string.preference_key_app_general_temperature_unit_system),
                mapOf("metric" to "celsius", "imperial" to "fahrenheit")[unitSystem]
            )
            .commit()
        return Formatter.create(context)
    }

    @Test
    fun lengthInTheUsersUnits() {
        val metric = formatter("metric").lengthFormatter
        assertEquals("0 m", metric.fromMeters(0))
        // Below 1000 m the value stays in metres; at 1500 m it switches to kilometres with one
        // decimal.
        assertEquals("999 m", metric.fromMeters(999.0))
        assertEquals("1.5 km", metric.fromMeters(1500.0))
        assertEquals("-1.5 km", metric.fromMeters(-1500.0, 0.5))
        // NaN is shown as zero, not as text.
        assertEquals("0 m", metric.fromMeters(Double.NaN))
        assertEquals("1.5 kilometers", metric.fromMeters(1500.0, OutputFormat.ACCESSIBILITY_LABEL))
        assertEquals("km", metric.meters(1500.0).unit())
        assertEquals("– m", metric.meters(5.0).noValueHyphenWithUnit())
        val imperial = formatter("imperial").lengthFormatter
        // 100 m is 328.08 ft; 2000 m is 1.243 mi, shown as 1.2.
        assertEquals("328 ft", imperial.fromMeters(100.0))
        assertEquals("1.2 mi", imperial.fromMeters(2000.0))
        // 100 m is 0.062 mi, which rounds to 0.1 at one decimal.
        assertEquals("0.1 mi", imperial.formatMapScale(100.0))
        // An unset setting follows the locale.
        assertEquals("328 ft", formatter(null, Locale.US).lengthFormatter.fromMeters(100.0))
        // With no setting, the UK locale gives metres where the US gives feet.
        assertEquals("100 m", formatter(null, Locale.UK).lengthFormatter.fromMeters(100.0))
    }

    @Test
    fun altitudeSnowfallRainfallAndPoles() {
        val metric = formatter("metric")
        with(metric.altitudeFormatter) {
            // The US locale adds a grouping comma.
            assertEquals("1,234 m", fromMeters(1234))
            assertEquals("-10 m", fromMeters(-10.0))
            assertEquals("10 cm", snowfall(10))
            assertEquals("cm", snowfallUnit())
            assertEquals("5 mm", rainfall(5.0))
            assertEquals("mm", rainfallUnit())
        }
        assertEquals("25", metric.lengthFormatter.poleValue(25))
        val imperial = formatter("imperial")
        with(imperial.altitudeFormatter) {
            // 1234 m is 4048.6 ft.
            assertEquals("4,049 ft", fromMeters(1234))
            // 10 cm is 3.937 in, shown rounded to 4; 50 mm is 1.97 in, shown as 2.
            assertEquals("4 in", snowfall(10))
            assertEquals(3.937, snowfallValue(10.0), 0.001)
            assertEquals("2 in", rainfall(50.0))
        }
        assertEquals("1.0", imperial.lengthFormatter.poleValue(25))
        assertEquals("in", imperial.lengthFormatter.poleUnit())
    }

    @Test
    fun speedTemperatureAreaPercentAndDegrees() {
        val metric = formatter("metric")
        // 10 m/s times 3.6 is 36 km/h.
        assertEquals("36.0 km/h", metric.speedFormatter.metersPerSecond(10.0).format())
        assertEquals("20 °C", metric.temperatureFormatter.degreeCelsius(20).format())
        assertEquals("-5 °C", metric.temperatureFormatter.degreeCelsius(-5.0).format())
        assertEquals("2.50 km²", metric.areaFormatter.squareKilometers(2.5).format())
        // One million square metres is 1 km², with two decimals.
        assertEquals("1.00 km²", metric.areaFormatter.squareMeters(1e6).format())
        assertEquals("42 %", metric.percentFormatter.value(42).format())
        // 12.6 degrees rounds to 13.
        assertEquals("13°", metric.degreeFormatter.value(12.6).format())
        val imperial = formatter("imperial")
        // 36 km/h divided by 1.609 is 22.37 mph.
        assertEquals("22.4 mph", imperial.speedFormatter.kilometersPerHour(36.0).format())
        assertEquals("0.0 mph", imperial.speedFormatter.kilometersPerHour(0).format())
        // 20 °C is 68 °F; −5 °C is 23 °F, and the no-unit form keeps the degree sign.
        assertEquals("68 °F", imperial.temperatureFormatter.degreeCelsius(20).format())
        assertEquals("23°", imperial.temperatureFormatter.degreeCelsius(-5).formatDegreesWithoutUnit())
        // 2.5 km² is 0.965 mi², shown as 0.97.
        assertEquals("0.97 mi²", imperial.areaFormatter.squareKilometers(2.5).format())
    }

    @Test
    fun dataSize() {
        // Sizes are 1024-based: 1023 stays in bytes, 1536 is 1.5 KB, 5 shl 20 is 5 MB and 3 shl 30
        // is 3 GB.
        val sizes = listOf(0L, 1023L, 1024L, 1536L, 5L shl 20, 3L shl 30)
        assertEquals(
            listOf("0 B", "1023 B", "1.0 KB", "1.5 KB", "5.0 MB", "3.0 GB"),
            sizes.map { formatter(null).dataSizeFormatter.fromBytes(it).getResultString() }
        )
    }

    @Test
    fun coordinatesDecimalDmsAndUtm() {
        val coordinates = formatter(null).coordinateFormatter
        coordinates.fromLatLng(47.5, -11.25)
        // The default type is decimal with six digits and hemisphere letters in place of signs.
        assertEquals("47.500000N 11.250000W", coordinates.format())
        assertEquals("47.500000north, 11.250000west", coordinates.asAccessibilityString())
        // 0.5 degrees is 30 minutes and 0.25 degrees is 15 minutes.
        assertEquals("47°30'00.0\"N 11°15'00.0\"W", coordinates.type(CoordinateType.GEOGRAPHIC).format())
        // Zone 29 is floor((−11.25 + 180) / 6) + 1.
        assertEquals("29T 330549 5263183", coordinates.type(CoordinateType.UTM).format())
        // The UTM type set above persists across fromLatLng; 151.2 E gives zone 56 and 2.29 E
        // gives zone 31.
        assertEquals("56H 334901 6252289", coordinates.fromLatLng(-33.8568, 151.2153).format())
        assertEquals("31U 448252 5411944", coordinates.fromLatLng(48.8583, 2.2945).format())
        // The equator and prime meridian count as N and E.
        assertEquals("0.000000N 0.000000E", coordinates.fromLatLng(0.0, 0.0).type(CoordinateType.DECIMAL).format())
    }

    @Test
    fun compassDirectionsOfEightSectors() {
        val directions = formatter(null).directionFormatter
        // 45-degree sectors split between 22 and 23, 67 and 68, and so on; 360 and −10 both wrap
        // to N.
        val degrees = listOf(0, 22, 23, 67, 68, 112, 113, 157, 158, 202, 203, 247, 248, 292, 293, 337, 338, 360, -10)
        assertEquals(
            "N N NE NE E E SE SE S S SW SW W W NW NW N N N",
            degrees.joinToString(" ") { directions.value(it).formatCompassDirection(OutputFormat.STANDARD) }
        )
        // −10 degrees is shown as 350.
        assertEquals("350° N", directions.value(-10).format())
        // 44.5 rounds up to 45 and reads as northeast.
        assertEquals("45° northeast", directions.value(44.5f).format(OutputFormat.ACCESSIBILITY_LABEL))
    }

    @Test
    fun durations() {
        val time = formatter(null).timeFormatter
        // 5,430,000 ms is 1 h 30 min 30 s; formatDuration drops the seconds while formatCrop keeps
        // them.
        with(time.fromMillis(5_430_000)) {
            assertEquals("1 h 30 min", formatDuration())
            assertEquals("1 hour 30 minutes", formatDurationAsAccessibilityString(true))
            assertEquals("01:30:30", formatCrop())
            assertEquals("1 hour 30 minutes remaining", formatRemaining())
        }
        // The true argument adds seconds: 90 s is 1 min 30 s.
        assertEquals("1 min 30 s", time.fromMillis(90_000).formatDuration(true))
        // 90,061,000 ms is 25 h 1 min 1 s: split into days in the duration, not in the cropped
        // clock form.
        assertEquals("1 d 1 h 1 min", time.fromMillis(90_061_000).formatDuration())
        assertEquals("25:01:01", time.fromMillis(90_061_000).formatCrop())
        // 59 min 59 s is shown as one hour remaining.
        assertEquals("1 hour remaining", time.fromMillis(3_599_000).formatRemaining())
        assertEquals("Updated just now", time.fromMillis(0).formatLastUpdated())
        // 2.25 h rounds up to 2.3 at one decimal.
        assertEquals("2.3 h", time.fromHours(2.25).formatHours(Format.oneDecimalDigit()))
        assertEquals("2 d", time.fromDays(2.0).formatDuration())
        // Negative times show as zero, or as unknown where a remaining time is asked for.
        assertEquals("00:00:00", time.fromMillis(-30_000).formatCrop())
        assertEquals("0 s", time.fromMillis(-30_000).formatDuration(true))
        assertEquals("Unknown", time.fromMinutes(-30.0).formatRemaining())
        // A remaining time of 1001 h is also shown as Unknown.
        assertEquals("Unknown", time.fromHours(1001.0).formatRemaining())
        // Paces are minutes and seconds.
        assertEquals(listOf("4:30", "5:00", "0:00"), listOf(4.5, 4.999, 0.0).map { Format.minutes().format(Locale.US, it) })
    }

    @Test
    fun isoDatesDoNotDependOnTheLocale() {
        // The instant 2020-03-04T05:06:07Z in epoch milliseconds.
        val march4 = 1_583_298_367_000L
        // ISO output and parsing must not change under any of these default locales.
        for (locale in listOf(Locale.US, Locale("fa"), Locale("th", "TH"))) {
            val dates = formatter(null, locale).dateFormatter
            assertEquals("2020-03-04T05:06:07Z", dates.fromMillis(march4).formatIso8601GMT())
            assertEquals(march4, dates.fromFormattedString("2020-03-04T05:06:07Z").millis)
            // A date alone parses as midnight UTC, 18,367 s (5 h 6 min 7 s) before march4.
            assertEquals(1_583_280_000_000L, dates.fromFormattedString("2020-03-04").millis)
        }
        val dates = formatter(null).dateFormatter
        // Berlin is UTC+1 in March, so 05:06:07 local is one hour earlier in UTC.
        assertEquals(march4 - 3_600_000, dates.fromFormattedString("2020-03-04T05:06:07", "Europe/Berlin").millis)
        // Unparseable text gives 0 and no exception.
        assertEquals(0L, dates.fromFormattedString("no date").millis)
        // The US locale gives month/day/year.
        assertEquals("3/4/2020", dates.fromMillis(march4).formatWithFlags())
    }
}
