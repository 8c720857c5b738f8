/*
 * Pairs each kind of length with a metric and an imperial unit and a scale mode. unitFor gives the
 * imperial unit only for IMPERIAL, so METRIC and an unresolved LOCALE both give the metric unit.
 */
package com.zendelix.units

enum class LengthType(
    private val metricUnit: LengthUnit,
    private val imperialUnit: LengthUnit,
    private val scaleMode: ScaleMode
) {
    SCALED_DISTANCE(LengthUnit.METER, LengthUnit.FOOT, ScaleMode.SCALE_DOWN_WHEN_NECESSARY),
    LONG_DISTANCE(LengthUnit.METER, LengthUnit.FOOT, ScaleMode.ALWAYS_SCALE_DOWN),
    SHORT_DISTANCE(LengthUnit.METER, LengthUnit.FOOT, ScaleMode.NEVER_SCALE_DOWN),
    ALTITUDE(LengthUnit.METER, LengthUnit.FOOT, ScaleMode.NEVER_SCALE_DOWN),
    DEPTH_OF_SNOW(LengthUnit.CENTIMETER, LengthUnit.INCH, ScaleMode.NEVER_SCALE_DOWN),
    DEPTH_OF_RAINFALL(LengthUnit.MILLIMETER, LengthUnit.INCH, ScaleMode.NEVER_SCALE_DOWN);

    fun unitFor(unitSystem: UnitSystem) = if (unitSystem == UnitSystem.IMPERIAL) imperialUnit else metricUnit

    fun defaultOutputFormat() = scaleMode
}
