/*
 * Every call returns a new converter instance, and @JvmStatic lets Java call these without
 * INSTANCE.
 */
package com.zendelix.units2

/**
 * Static helpers
 */
object UnitConversions {

    @JvmStatic
    fun area() = AreaConverter()

    @JvmStatic
    fun dataSize() = DataSizeConverter()

    @JvmStatic
    fun time() = TimeConverter()

    @JvmStatic
    fun length() = LengthConverter()

    @JvmStatic
    fun speed() = SpeedConverter()

    @JvmStatic
    fun temperature() = TemperatureConverter()

}
