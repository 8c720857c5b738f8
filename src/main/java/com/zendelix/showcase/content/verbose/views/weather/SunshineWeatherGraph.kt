/*
 * Graphs each forecast's hours of sunshine as bars from zero. A forecast without main data counts
 * as 0 hours.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** The hours of sunshine, as bars. */
class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, true, Color.rgb(250, 190, 20)) {
    override fun value(forecast: Forecast) = forecast.main?.hoursOfSun ?: 0.0
}
