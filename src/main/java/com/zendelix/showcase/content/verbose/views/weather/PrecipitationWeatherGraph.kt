/*
 * Graphs each forecast's precipitation probability as bars from zero. A forecast without
 * precipitation data counts as 0 and draws no bar height.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.zendelix.sdk.objects.weather.Forecast

/** The probabilities of precipitation, as bars. */
class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, true, Color.rgb(40, 110, 220)) {
    override fun value(forecast: Forecast) = (forecast.precipitation?.probability ?: 0).toDouble()
}
