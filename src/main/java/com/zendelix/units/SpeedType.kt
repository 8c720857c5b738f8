/*
 * Pairs speed with km/h and mph; unitFor gives mph only for IMPERIAL, km/h otherwise.
 */
package com.zendelix.units

enum class SpeedType(private val metricUnit: SpeedUnit, private val imperialUnit: SpeedUnit) {
    STANDARD(SpeedUnit.KILOMETERS_PER_HOUR, SpeedUnit.MILES_PER_HOUR);

    fun unitFor(unitSystem: UnitSystem) = if (unitSystem == UnitSystem.IMPERIAL) imperialUnit else metricUnit
}
