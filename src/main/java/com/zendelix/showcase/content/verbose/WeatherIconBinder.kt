/*
 * Binds forecast weather to views. Icon images and background patterns are loaded with OAGlide
 * from urls built by iconUrl, and temperatures are rounded to whole degrees and formatted with a
 * TemperatureFormatter. The image binders return without touching the view when the view, forecast
 * or icon is null.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.formatter.TemperatureFormatter
import com.zendelix.framework.utils.Density
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Temperature

/**
 * Weather icons and temperatures. Icons are images of the forecast's icon base url, named after
 * the icon code, the size and the screen density (".../12_large_xhdpi.png").
 */
object WeatherIconBinder {

    enum class IconSize(val path: String) { NORMAL("normal"), LARGE("large") }

    /**
     * All trailing slashes of the base are removed before one is added, so "icons//" and "icons"
     * both give "icons/3_normal_<density>.png"; a null base gives a url starting with "/".
     */
    @JvmStatic
    fun iconUrl(iconBaseUrl: String?, code: Int, size: String, density: Density): String =
        "${iconBaseUrl.orEmpty().trimEnd('/')}/${code}_${size}_${density.densityString()}.png"

    @JvmStatic
    fun bind(context: Context, imageView: ImageView?, iconBaseUrl: String?, forecast: Forecast?, iconSize: IconSize, densitySuffix: Density) {
        val icon = forecast?.icon ?: return
        imageView ?: return
        // The description depends only on the icon code, so it is set even if the image load later
        // fails.
        imageView.contentDescription = context.getString(getIconDescriptionRes(icon.code))
        OAGlide.with(context).load(iconUrl(iconBaseUrl, icon.code, iconSize.path, densitySuffix)).into(imageView)
    }

    /** Fills the view's background with the icon's weather pattern. */
    @JvmStatic
    fun bind(context: Context, view: View?, iconBaseUrl: String?, forecast: Forecast?, densitySuffix: Density) {
        val icon = forecast?.icon ?: return
        view ?: return
        // A custom target sets the drawable as the background instead of as image content; a
        // failed load or a clear leaves the existing background as it was.
        OAGlide.with(context).load(iconUrl(iconBaseUrl, icon.code, "pattern", densitySuffix)).into(object : CustomViewTarget<View, Drawable>(view) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                getView().background = resource
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {}
            override fun onResourceCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Null and NaN show "-". Otherwise Math.round rounds halves up, so 2.5 shows 3 and -2.5 shows
     * -2 degrees Celsius.
     */
    @JvmStatic
    fun formatTemperature(value: Double?, formatter: TemperatureFormatter): String =
        if (value == null || value.isNaN()) "-" else formatter.degreeCelsius(Math.round(value).toInt()).format()

    /**
     * Shows the temperature; with [colored], below-zero values get the cold colour.
     */
    @JvmStatic
    fun setTemperatureText(textView: TextView?, context: Context, value: Double?, formatter: TemperatureFormatter, colored: Boolean) {
        textView ?: return
        textView.text = formatTemperature(value, formatter)
        // The check uses the raw value, so -0.3 is shown as 0 but still gets the cold colour; NaN
        // fails the check.
        if (colored && value != null && value < 0) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__group_b))
        }
    }

    /** "high / low", or the high only when [showLow] is off. */
    @JvmStatic
    fun bindTemperature(context: Context, textView: TextView?, temperature: Temperature?, formatter: TemperatureFormatter, showLow: Boolean) {
        textView ?: return
        val high = formatTemperature(temperature?.high, formatter)
        // "-" replaces any missing part, so a known high with no low shows the formatted high
        // followed by " / -".
        textView.text = if (showLow) high + " / " + formatTemperature(temperature?.low, formatter) else high
    }

    /** The spoken name of an icon code: 1 clear, 2-4 clouds, 5-7 rain, 8-9 snow, above thunderstorms. */
    @JvmStatic
    @StringRes
    fun getIconDescriptionRes(code: Int): Int = when {
        // Codes of 0 and below fall into the first branch, and every code above 9 is read as a
        // thunderstorm.
        code <= 1 -> R.string.weather_clear
        code <= 4 -> R.string.weather_cloudy
        code <= 7 -> R.string.weather_rain
        code <= 9 -> R.string.weather_snow
        else -> R.string.weather_thunderstorm
    }
}
