package com.zendelix.units

/**
 * isScaled tells that the value was scaled down to the larger unit, e.g. meters to kilometers.
 */
data class ValueUnitPair(val value: Double, val unitFormat: UnitFormat, val isScaled: Boolean = false) {

    fun withScaled(scaled: Boolean) = copy(isScaled = scaled)
}
