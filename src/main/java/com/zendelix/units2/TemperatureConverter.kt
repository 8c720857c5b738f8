/*
 * Converts Celsius to Fahrenheit, e.g. 100 °C gives 212 °F.
 */
package com.zendelix.units2

class TemperatureConverter {

    fun celsiusToFahrenheit(celsius: Double) = celsius * 9.0 / 5.0 + 32.0
}
