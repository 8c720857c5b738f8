/*
 * Reads the two unit-system settings once, in create, and builds a Formatter holding the default
 * locale and both resolved systems. Every getter builds its formatter from these stored fields, so
 * the formatters share no state with each other. A change of settings or locale takes effect only
 * through a new create call.
 */
package com.zendelix.formatter

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.localization.R
import com.zendelix.units.UnitSystem
import java.util.Locale

/**
 * Hands out the formatters for the user's locale and unit systems (settings "distance unit
 * system": metric or imperial, "temperature unit system": celsius or fahrenheit; unset follows
 * the locale). Each property gives a new formatter.
 */
class Formatter private constructor(
    private val context: Context,
    private val locale: Locale,
    val unitSystem: UnitSystem,
    private val temperatureUnitSystem: UnitSystem
) {
    val lengthFormatter get() = LengthFormatter(context, locale, unitSystem)
    val altitudeFormatter get() = AltitudeFormatter(context, locale, unitSystem)
    val areaFormatter get() = AreaFormatter(context, locale, unitSystem)
    val speedFormatter get() = SpeedFormatter(context, locale, unitSystem)
    /**
     * Only this formatter follows the temperature setting; the length, altitude, area and speed
     * formatters above follow the distance setting, and the rest take none.
     */
    val temperatureFormatter get() = TemperatureFormatter(context, locale, temperatureUnitSystem)
    val percentFormatter get() = PercentFormatter(context, locale)
    val degreeFormatter get() = DegreeFormatter(context, locale)
    val directionFormatter get() = DirectionFormatter(context, locale)
    val coordinateFormatter get() = CoordinateFormatter(context, locale)
    val dataSizeFormatter get() = DataSizeFormatter(context, locale)
    val timeFormatter get() = TimeFormatter(context, locale)
    val dateFormatter get() = DateFormatter(context)

    companion object {
        @JvmStatic
        fun create(context: Context): Formatter {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Taken once, when create runs.
            val locale = Locale.getDefault()
            // Either key accepts both spellings; for example, a distance key holding "celsius"
            // still gives METRIC. An unset or unknown value gives LOCALE.
            fun unitSystem(keyResId: Int): UnitSystem {
                val system = when (preferences.getString(context.getString(keyResId), null)) {
                    "metric", "celsius" -> UnitSystem.METRIC
                    "imperial", "fahrenheit" -> UnitSystem.IMPERIAL
                    else -> UnitSystem.LOCALE
                }
                // Each choice, LOCALE included, then goes through forLocale with the same locale.
                return system.forLocale(locale)
            }
            return Formatter(
                context,
                locale,
                unitSystem(R.string.preference_key_app_general_distance_unit_system),
                unitSystem(R.string.preference_key_app_general_temperature_unit_system)
            )
        }
    }
}
