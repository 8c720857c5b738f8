package com.zendelix.units

import java.util.Locale

/**
 * LOCALE follows the country of the locale it is resolved for.
 */
enum class UnitSystem {
    METRIC,
    IMPERIAL,
    LOCALE;

    fun forLocale(locale: Locale): UnitSystem = when {
        this != LOCALE -> this
        locale.country in IMPERIAL_COUNTRIES -> IMPERIAL
        else -> METRIC
    }

    private companion object {
        val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")
    }
}
