package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.ForecastDay
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * A small chart of one value per forecast: the days of a forecast, or the periods of a day. Line
 * charts join the values, bar charts stand them on the base line.
 */
abstract class WeatherGraph(context: Context, attrs: AttributeSet?, private val bars: Boolean, color: Int) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = resources.displayMetrics.density * 2
    }

    /** The values drawn, oldest first. */
    var values: List<Double> = emptyList()
        private set

    protected abstract fun value(forecast: Forecast): Double

    fun setData(forecast: WeatherForecast) = show(forecast.days.map { it.forecast })

    fun setData(day: ForecastDay) = show(day.periods.map { it.forecast })

    private fun show(forecasts: List<Forecast>) {
        values = forecasts.map { value(it) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (values.isEmpty()) return
        val min = if (bars) 0.0 else values.minOrNull()!!
        val range = ((values.maxOrNull()!! - min).takeIf { it > 0 } ?: 1.0)
        val step = width.toFloat() / values.size
        fun y(value: Double) = (height - (value - min) / range * height).toFloat()
        values.forEachIndexed { i, value ->
            val x = step * i + step / 2
            if (bars) {
                canvas.drawRect(x - step / 4, y(value), x + step / 4, height.toFloat(), paint)
            } else if (i > 0) {
                canvas.drawLine(x - step, y(values[i - 1]), x, y(value), paint)
            }
        }
    }
}
