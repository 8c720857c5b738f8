/*
 * Shows one day of a place's weather forecast, chosen by a day index, inside a swipe-to-refresh
 * page with a loading-state overlay. The arguments written by newInstance are read back in
 * onCreate, which fails fast without an id or a day. onCreateView caches the views, and
 * onActivityCreated observes the view model's forecast for that id. Each non-null emission
 * switches the overlay to idle and runs displayForecast, which fills the date header, warnings,
 * sun times, up to three titled period cells, one row per period and, for days with at least eight
 * periods, three graphs. Pull-to-refresh and the reload button only ask the view model to load
 * again, and the observer redraws the page.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.formatter.AltitudeFormatter
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.formatter.PercentFormatter
import com.zendelix.formatter.SpeedFormatter
import com.zendelix.formatter.TemperatureFormatter
import com.zendelix.formatter.TimeFormatter
import com.zendelix.framework.utils.Density
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.utils.StringUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.format.Format
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.content.verbose.WeatherIconBinder
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.TimeZone

/**
 * Weather module details
 *
 */
class WeatherDayPageFragment : BaseFragment() {

    /**
     * Read from a resource boolean in onCreate; it decides on which side of the wind and
     * precipitation texts the compound drawables are placed.
     */
    private var isRightToLeft = false

    private lateinit var viewModel: WeatherViewModel
    /**
     * Required: onCreate throws when the "ooi_id" argument is absent, and this value keys the
     * forecast request in onActivityCreated.
     */
    private var ooiId: String? = null
    /**
     * Only TOUR changes the output, by enabling the start-point altitude line. A missing or
     * wrongly typed argument leaves OTHER.
     */
    private var ooiType = OoiType.OTHER

    /**
     * All six formatters are assigned together in onCreate, which runs before any view callback
     * that reads them.
     */
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * Index into forecast.days. Days 0 and 1 get the "today" and "tomorrow" labels instead of a
     * formatted date, and -1 means unset, which makes onCreate throw.
     */
    private var currentDay: Int = -1
    /**
     * Passed to every WeatherIconBinder.bind call, for both row icons and header icons.
     */
    private var densitySuffix = Density.DEFAULT

    /**
     * Filled from the inflated layout in onCreateView. Every access goes through a null check, so
     * a view the layout lacks is skipped.
     */
    private var currentDateText: TextView? = null
    private var temperatureWeatherGraph: TemperatureWeatherGraph? = null
    private var temperatureDayMin: AppCompatTextView? = null
    private var temperatureHintDivider: AppCompatTextView? = null
    private var iconTemperatureDayMin: AppCompatImageView? = null
    private var weatherPrecipitationHint: AppCompatTextView? = null
    private var sunshineWeatherGraph: SunshineWeatherGraph? = null
    private var precipitationWeatherGraph: PrecipitationWeatherGraph? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null

    /**
     * Hidden as a whole when the day has fewer than eight periods.
     */
    private var weatherGraphs: LinearLayout? = null
    private var layout: View? = null
    private var periodsContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    /**
     * Reads the arguments and prepares the view model and formatters. This runs before
     * onCreateView, so everything displayForecast needs apart from the views exists by the time a
     * forecast arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // as? yields null for a missing or foreign value, so ooiType then keeps its OTHER default.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: ooiType
        // A null arguments bundle and a missing key both give -1, which is rejected below;
        // newInstance(..., day = 2) stores 2 and passes.
        currentDay = arguments?.getInt("weather_day", -1) ?: -1

        // Creation stops here rather than rendering a page with no forecast to observe or no day
        // to index.
        if (ooiId == null || currentDay == -1) {
            throw IllegalArgumentException("WeatherDayModuleFragment needs an ooi and day to be initialized correctly")
        }

        // The provider is scoped to this fragment, so each day page gets its own WeatherViewModel
        // instance.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        densitySuffix = Density.fromResources(resources)

        // Formatter.create is called once, and its six formatters are kept in the fields for every
        // later render.
        Formatter.create(requireContext()).also {
            temperatureFormatter = it.temperatureFormatter
            speedFormatter = it.speedFormatter
            altitudeFormatter = it.altitudeFormatter
            dateFormatter = it.dateFormatter
            timeFormatter = it.timeFormatter
            percentFormatter = it.percentFormatter
        }
    }

    /**
     * Inflates the page, caches its child views in the fields and wires the two user-driven reload
     * paths, then returns the container view held by LayoutHolder.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LayoutHolder.inflate(R.layout.fragment_weather_day_page, inflater, container).also {
            layout = it.containerView
            layout?.run {
                currentDateText = findViewById(R.id.weather_current_date)
                periodsContainer = findViewById(R.id.weather_module_day_container)
                swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
                loadingStateView = findViewById(R.id.loading_state)
                temperatureWeatherGraph = findViewById(R.id.temperature_weather_graph)
                temperatureDayMin = findViewById(R.id.temperature_divider)
                temperatureHintDivider = findViewById(R.id.temperature_underneath_zero)
                iconTemperatureDayMin = findViewById(R.id.icon_temperature_underneath_zero)
                weatherGraphs = findViewById(R.id.weather_graphs)
                precipitationWeatherGraph = findViewById(R.id.precipitation_weather_graph)
                snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
                rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
                snowfallUnit = findViewById(R.id.weather_precipitation_snowfall_unit)
                rainfallUnit = findViewById(R.id.weather_precipitation_rainfall_unit)
                weatherPrecipitationHint = findViewById(R.id.weather_precipitation_hint)
                sunshineWeatherGraph = findViewById(R.id.sunshine_weather_graph)
            }
        }

        swipeRefreshLayout?.run {
            // The pull distance is given as 180 dp and converted to pixels for the current screen.
            setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
            // The spinner is switched on here and switched off only when setProgressState runs,
            // which the forecast observer does on the next emission.
            setOnRefreshListener {
                swipeRefreshLayout?.isRefreshing = true
                viewModel.tryReload()
            }
        }

        // Unlike the swipe path, this one calls tryRefresh and first switches to BUSY, which hides
        // the swipe container behind the loading view.
        loadingStateView?.setOnReloadClickListener {
            setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.tryRefresh()
        }

        return layout
    }

    /**
     * Maps a loading state to visibility: the swipe container shows only for the two IDLE states
     * and is hidden for the busy and error states.
     */
    private fun setProgressState(state: LoadingStateView.LoadingState) {
        loadingStateView?.state = state
        when (state) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> swipeRefreshLayout?.visibility = View.VISIBLE
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> swipeRefreshLayout?.visibility = View.GONE
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> swipeRefreshLayout?.visibility = View.GONE
        }

        // Runs for every state, so a spinner started by pull-to-refresh stops as soon as any new
        // state is set.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * The observer is bound to viewLifecycleOwner, so it is dropped when the view is destroyed and
     * registered again when the view is recreated; the views from onCreateView already exist at
     * this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        ooiId?.also { id ->
            setProgressState(LoadingStateView.LoadingState.BUSY)
            // A null forecast is treated as a failed load and shows the error state without
            // touching the content views.
            viewModel.weatherForecast(id).observe(viewLifecycleOwner, { weatherForecast ->
                if (weatherForecast != null) {
                    setProgressState(LoadingStateView.LoadingState.IDLE)
                    displayForecast(weatherForecast)
                } else {
                    setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                }
            })
        }
    }

    /**
     * Renders one day. The let block fills everything tied to the day and yields the number of
     * header cells it filled. Afterwards, unused header slots and the precipitation legend hints
     * are adjusted from that count and from the snow and rain flags collected over the periods.
     * currentDay must be a valid index into forecast.days.
     */
    private fun displayForecast(forecast: WeatherForecast) {
        var snowAvailable = false
        var rainAvailable = false
        // Number of header cell slots in the layout; it also bounds the cleanup loop after the
        // block.
        val featureCounterLimit = 3

        // The let block's value is its last expression, anyFeatureCounter, so headerCells ends up
        // between 0 and 3.
        val headerCells = forecast.days[currentDay].let { forecastDay ->
            if (forecastDay.periods.size < 8) {
                // Don't show day weather graphs
                weatherGraphs?.visibility = View.GONE
            } else {
                // Day weather graphs
                temperatureWeatherGraph?.setData(forecastDay)
                precipitationWeatherGraph?.setData(forecastDay)
                sunshineWeatherGraph?.setData(forecastDay)
                weatherPrecipitationHint?.text = StringUtils.toCharSequence(getString(R.string.weather_precipitation_probability))

                temperatureHintDivider?.visibility = View.GONE
                iconTemperatureDayMin?.visibility = View.GONE
                temperatureDayMin?.visibility = View.GONE
            }

            // The legend units are set on every render, whether or not their hints end up visible.
            snowfallUnit?.text = altitudeFormatter.snowfallUnit()
            rainfallUnit?.text = altitudeFormatter.rainfallUnit()

            // Find headerCells (3 cells) for header - date and min/max temperature plus snow line
            val timeZoneForDay = TimeZone.getDefault().id

            // Days 0 and 1 use fixed labels. Any other index formats forecastDay.date with
            // weekday, abbreviated month and year, so day 3 shows a full date instead of a
            // relative word.
            currentDateText?.text = when (currentDay) {
                0 -> resources.getString(R.string.today)
                1 -> resources.getString(R.string.tomorrow)
                else -> dateFormatter.fromFormattedString(forecastDay.date).formatWithFlags(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
            }

            // The header block is made visible up front and hidden again after the block when no
            // period had a title.
            layout?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.VISIBLE

            // Set thunderstorm and/or storm warning
            layout?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.GONE
            // Both warnings and their wrapper are reset to hidden first, so a previous render
            // cannot leave a warning showing.
            layout?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = View.GONE
            layout?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = View.GONE
            // The thunderstorm warning needs HIGH probability and the storm warning needs EXTREME
            // wind strength. Either one alone shows the wrapper, and when both hold, both lines
            // show.
            if (forecastDay.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
                // The danger views are hidden above and made visible here when needed.
                layout?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
                layout?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = View.VISIBLE
            }
            if (forecastDay.forecast.wind.strength == Importance.EXTREME) {
                layout?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
                layout?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = View.VISIBLE
            }

            // The start-point line needs both a TOUR item and a real altitude, where NaN means the
            // point has no altitude; any other case hides the line.
            if (!forecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
                forecast.point.altitude.apply {
                    val startAltitude = altitudeFormatter.fromMeters(this)
                    layout?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text =
                        PlaceholderFormatter.from(requireContext(), R.string.weather_tourStartpoint).firstParam(startAltitude).format()
                }
            } else {
                layout?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
            }

            layout?.findViewById<TextView>(R.id.weather_current_period)?.text = resources.getString(WeatherIconBinder.getIconDescriptionRes(forecastDay.forecast.icon.code))
            // Sunrise, sunset and every period time are parsed in the device's default time zone
            // (timeZoneForDay), not in a zone taken from the forecast.
            layout?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text = dateFormatter.fromFormattedString(forecastDay.forecast.astronomy.sunrise, timeZoneForDay).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)
            layout?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text = dateFormatter.fromFormattedString(forecastDay.forecast.astronomy.sunset, timeZoneForDay).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)
            layout?.findViewById<TextView>(R.id.weather_module_day_sun)?.text = timeFormatter.fromHours(forecastDay.forecast.main.hoursOfSun).formatHours(Format.oneDecimalDigit())

            // Cleared before rows are added, so each new emission replaces the list instead of
            // appending to it.
            periodsContainer?.removeAllViews()

            // Counts the header cells filled so far. It advances only for periods with a non-empty
            // title, so untitled periods never take a slot.
            var anyFeatureCounter = 0

            forecastDay.periods.forEach { period ->
                if (period.forecast.precipitation.snow > 0) {
                    // The flags cover all periods of the day and only feed the legend hints at the
                    // end of displayForecast.
                    snowAvailable = true
                }
                if (period.forecast.precipitation.rain > 0) {
                    rainAvailable = true
                }

                period.forecast.also { periodData ->
                    // Insert data to weather periods view
                    val view: View = layoutInflater.inflate(R.layout.view_weather_period_row, null)

                    // Headers per column (value max. featureCounterLimit = 3) of weather period list
                    if (anyFeatureCounter < featureCounterLimit && (period.title.isNullOrEmpty()).not()) {
                        // Counter values 0, 1 and 2 select the first, second and third header
                        // views. For periods titled "", "Morning", "Noon", "Evening" and "Night",
                        // cells 0 to 2 get Morning, Noon and Evening; the untitled first period
                        // and Night still get list rows but no cell.
                        val headerCell = when (anyFeatureCounter) {
                            0 -> layout?.findViewById<TextView>(R.id.weather_period_top_first_title)
                            1 -> layout?.findViewById<TextView>(R.id.weather_period_top_second_title)
                            2 -> layout?.findViewById<TextView>(R.id.weather_period_top_third_title)
                            else -> null
                        }
                        val iconBaseUrl = forecast.iconBaseUrl
                        val headerIcon = when (anyFeatureCounter) {
                            0 -> layout?.findViewById<ImageView>(R.id.weather_period_top_first_icon)
                            1 -> layout?.findViewById<ImageView>(R.id.weather_period_top_second_icon)
                            2 -> layout?.findViewById<ImageView>(R.id.weather_period_top_third_icon)
                            else -> null
                        }
                        val headerTemperature = when (anyFeatureCounter) {
                            0 -> layout?.findViewById<TextView>(R.id.weather_period_top_first_temperature)
                            1 -> layout?.findViewById<TextView>(R.id.weather_period_top_second_temperature)
                            2 -> layout?.findViewById<TextView>(R.id.weather_period_top_third_temperature)
                            else -> null
                        }
                        val headerTemperatureChill = when (anyFeatureCounter) {
                            0 -> layout?.findViewById<TextView>(R.id.weather_period_top_first_temperature_chill)
                            1 -> layout?.findViewById<TextView>(R.id.weather_period_top_second_temperature_chill)
                            2 -> layout?.findViewById<TextView>(R.id.weather_period_top_third_temperature_chill)
                            else -> null
                        }
                        val headerSnowLine = when (anyFeatureCounter) {
                            0 -> layout?.findViewById<TextView>(R.id.weather_period_top_first_snow_line)
                            1 -> layout?.findViewById<TextView>(R.id.weather_period_top_second_snow_line)
                            2 -> layout?.findViewById<TextView>(R.id.weather_period_top_third_snow_line)
                            else -> null
                        }

                        // Each view may be null here; fillHeaderCell guards all of them except the
                        // temperature view, which it hands on to WeatherIconBinder.
                        fillHeaderCell(period, iconBaseUrl, headerCell, headerIcon, headerTemperature, headerTemperatureChill, headerSnowLine)

                        // Incrementing only after a cell is filled keeps the counter equal to the
                        // number of filled cells, which becomes headerCells.
                        anyFeatureCounter++
                    }

                    // Weather period list
                    val startViewTextView: TextView = view.findViewById(R.id.weather_module_period_start)
                    // Each period gets its own freshly inflated row, which is filled below and
                    // appended to periodsContainer at the end of the iteration.
                    val endViewTextView: TextView = view.findViewById(R.id.weather_module_period_end)
                    val iconView: ImageView = view.findViewById(R.id.weather_module_period_icon)
                    val temperatureView: TextView = view.findViewById(R.id.weather_module_period_temperature)
                    val windView: TextView = view.findViewById(R.id.weather_module_period_wind)
                    val sunHoursView: TextView = view.findViewById(R.id.weather_module_period_sun_hours)
                    val precipitationView: TextView = view.findViewById(R.id.weather_module_period_precipitation)
                    startViewTextView.text = dateFormatter.fromFormattedString(period.begin, timeZoneForDay).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)
                    endViewTextView.text = dateFormatter.fromFormattedString(period.end, timeZoneForDay).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)

                    // Row icons use NORMAL size, while header cells use LARGE.
                    WeatherIconBinder.bind(requireContext(), iconView, forecast.iconBaseUrl, periodData, WeatherIconBinder.IconSize.NORMAL, densitySuffix = densitySuffix)

                    WeatherIconBinder.setTemperatureText(temperatureView, requireContext(), periodData.temperature.high, temperatureFormatter, true)
                    // The speed is passed to the formatter as km/h and printed with no decimals.
                    windView.text = speedFormatter.kilometersPerHour(periodData.wind.speed).format(Format.integer())

                    // The eight compass points map to arrows, and a missing direction gets a blank
                    // spacer drawable in the arrow's place.
                    val windDirection = when (periodData.wind.direction) {
                        null -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_blank_spacer_75)
                        Exposition.NORTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up75)
                        Exposition.NORTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_right75)
                        Exposition.EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_right75)
                        Exposition.SOUTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_right75)
                        Exposition.SOUTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down75)
                        Exposition.SOUTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_left75)
                        Exposition.WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_left75)
                        Exposition.NORTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_left75)
                    }
                    // A wind icon is added only for EXTREME strength, the same level that triggers
                    // the storm warning.
                    val windStrength = if (periodData.wind.strength == Importance.EXTREME) {
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
                    } else {
                        null
                    }
                    // setCompoundDrawablesWithIntrinsicBounds takes left, top, right and bottom,
                    // so the two drawables are swapped for right-to-left layouts. The direction
                    // arrow therefore sits on the leading side and the wind icon on the trailing
                    // side in both directions.
                    if (isRightToLeft) {
                        windView.setCompoundDrawablesWithIntrinsicBounds(windStrength, null, windDirection, null)
                    } else {
                        windView.setCompoundDrawablesWithIntrinsicBounds(windDirection, null, windStrength, null)
                    }
                    sunHoursView.text = timeFormatter.fromHours(periodData.main.hoursOfSun).formatHours(Format.oneDecimalDigit())

                    // Rainy or snowy day
                    val precipitationPattern: String
                    // The snow branch is taken for any snowfall, or when the period is completely
                    // dry and its high stays below zero. For example, snow 2.0 gives snow; snow 0,
                    // rain 0 and high -3 gives snow with amount 0; snow 0, rain 0 and high 1 gives
                    // rain with amount 0; snow 0, rain 1.5 and high -2 gives rain.
                    if (periodData.precipitation.snow > 0 ||
                            periodData.precipitation.snow == 0.0 && periodData.precipitation.rain == 0.0 && periodData.temperature.high < 0) {
                        val precipitationSnow = altitudeFormatter.snowfall(periodData.precipitation.snow)
                        // Both branches use the same two-placeholder string, with the probability
                        // first and the amount second.
                        precipitationPattern = PlaceholderFormatter.from(requireContext(), R.string.low_to_high)
                                .firstParam(percentFormatter.value(periodData.precipitation.probability).format())
                                .secondParam(precipitationSnow)
                                .format()

                        // The snowflake goes on the leading side: left for left-to-right layouts
                        // and right for right-to-left ones. Only this branch sets a drawable.
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75).also {
                            if (isRightToLeft) {
                                precipitationView.setCompoundDrawablesWithIntrinsicBounds(null, null, it, null)
                            } else {
                                precipitationView.setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                            }
                        }
                    } else {
                        val precipitationRain = altitudeFormatter.rainfall(periodData.precipitation.rain)
                        precipitationPattern = PlaceholderFormatter.from(requireContext(), R.string.low_to_high)
                                .firstParam(percentFormatter.value(periodData.precipitation.probability).format())
                                .secondParam(precipitationRain)
                                .format()
                    }

                    precipitationView.text = precipitationPattern
                    periodsContainer?.addView(view)
                }
            }

            // Returned from the let block as headerCells.
            anyFeatureCounter
        }

        // When no period had a title, the whole header block is hidden instead of showing empty
        // cells.
        if (headerCells == 0) {
            // Hide ConstraintLayout with headerCells
            layout?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.GONE
        } else {
            // Hide unused headerCells
            for (i in headerCells..featureCounterLimit) {
                // The range runs from headerCells to 3 inclusive, and index 3 matches no view, so
                // only slots headerCells through 2 are touched. With headerCells = 1, the chill
                // and snow-line views of the second and third slots are hidden. Titles, icons and
                // temperatures of unused slots are left as they are.
                val headerChill = when (i) {
                    0 -> layout?.findViewById<View>(R.id.weather_period_top_first_chill)
                    1 -> layout?.findViewById<View>(R.id.weather_period_top_second_chill)
                    2 -> layout?.findViewById<View>(R.id.weather_period_top_third_chill)
                    else -> null
                }
                val headerSnowLine = when (i) {
                    0 -> layout?.findViewById<View>(R.id.weather_period_top_first_snow_line)
                    1 -> layout?.findViewById<View>(R.id.weather_period_top_second_snow_line)
                    2 -> layout?.findViewById<View>(R.id.weather_period_top_third_snow_line)
                    else -> null
                }

                headerChill?.visibility = View.GONE
                headerSnowLine?.visibility = View.GONE
            }
        }

        // At most one hint is hidden. When neither snow nor rain occurs, only the snowfall hint is
        // hidden.
        snowfallHint?.visibility = if (snowAvailable) View.VISIBLE else View.GONE
        // Cases: snow only shows the snowfall hint; rain only shows the rainfall hint; both show
        // both; neither shows the rainfall hint alone.
        rainfallHint?.visibility = if (!snowAvailable || rainAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Fills one header cell from a titled period with a LARGE icon. It sets the icon's content
     * description from the description resource for the period's icon code.
     */
    private fun fillHeaderCell(period: Period, iconBaseUrl: String, titleView: TextView?, iconView: ImageView?, temperatureView: TextView?, temperatureChilledView: TextView?, snowLineView: TextView?) {
        titleView?.text = period.title
        iconView?.run {
            WeatherIconBinder.bind(requireContext(), this, iconBaseUrl, period.forecast, WeatherIconBinder.IconSize.LARGE, densitySuffix = this@WeatherDayPageFragment.densitySuffix)
            contentDescription = requireContext().getString(WeatherIconBinder.getIconDescriptionRes(period.forecast.icon.code))
        }
        WeatherIconBinder.setTemperatureText(temperatureView, requireContext(), period.forecast.temperature.high, temperatureFormatter, true)
        // Without a chill value, the high temperature is shown in the chill view as well, so the
        // cell always has a second figure.
        if (period.forecast.temperature.chill != null) {
            temperatureChilledView?.text = WeatherIconBinder.formatTemperature(period.forecast.temperature.chill, temperatureFormatter)
        } else {
            temperatureChilledView?.text = WeatherIconBinder.formatTemperature(period.forecast.temperature.high, temperatureFormatter)
        }
        // A snow line of zero or below hides the view. Otherwise the altitude is shown, and its
        // content description is the snow-line label, a space and that formatted altitude.
        if (period.forecast.precipitation.snowLine > 0) {
            snowLineView?.text = altitudeFormatter.fromMeters(period.forecast.precipitation.snowLine)
            snowLineView?.contentDescription = requireContext().getString(R.string.weather_snowLine) + " " + snowLineView?.text
        } else {
            snowLineView?.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Builds a page with the arguments onCreate expects; "ooi_id", "ooi_type" and
         * "weather_day" must match the keys read there. day should index the forecast's days, and
         * -1 makes onCreate throw.
         */
        fun newInstance(ooiId: String, moduleTitle: String?, ooiType: OoiType, day: Int) = WeatherDayPageFragment().apply {
            arguments = Bundle().apply {
                // Exactly one title key is stored: the given title, or, when it is null, the id of
                // the weather string resource.
                when {
                    moduleTitle != null -> putString("module_title", moduleTitle)
                    else -> putInt("module_title_id", R.string.weather)
                }
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
                putInt("weather_day", day)
            }
        }

    }
}
