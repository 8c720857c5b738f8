/*
 * Graphs each forecast's high temperature as a line. A missing temperature counts as 0, which
 * pulls the line to that value.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** The highest temperatures, as a line. */
class TemperatureWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, false, Color.rgb(230, 80, 40)) {
    override fun value(forecast: Forecast) = forecast.temperature?.high ?: 0.0
}
