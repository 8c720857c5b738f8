/*
 * Shows a ten-day weather forecast for one item, identified by an id and type passed in the
 * fragment arguments. The arguments and formatters are read in onCreate, and onCreateView finds
 * the views and wires the pull-to-refresh and reload controls. onActivityCreated then observes the
 * WeatherViewModel's forecast LiveData. Each emitted value switches the loading state and, when it
 * is non-null, goes through displayForecast, which fills the current-day header, the three graphs
 * and one inflated row per day. The progress handling, the graphs and the row container are shared
 * by every emission, so each refresh redraws the same views.
 */
package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.formatter.AltitudeFormatter
import com.zendelix.formatter.DateFormatter
import com.zendelix.format.Format
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.formatter.PercentFormatter
import com.zendelix.formatter.TemperatureFormatter
import com.zendelix.formatter.TimeFormatter
import com.zendelix.framework.utils.Density
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.utils.StringUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.content.verbose.WeatherIconBinder
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class WeatherModuleFragment : ModuleFragment() {
    companion object {
        /**
         * The bundle keys here must match the ones read back in onCreate; "module_title_id" is not
         * read in this class.
         */
        fun newInstance(ooiId: String, ooiType: OoiType?): WeatherModuleFragment {
            val fragment = WeatherModuleFragment()
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.weather_10dayPreview)
            arguments.putString("ooi_id", ooiId)
            arguments.putSerializable("ooi_type", ooiType)
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var viewModel: WeatherViewModel
    private var ooiId: String? = null
    /**
     * Defaults to OTHER so that the TOUR-only start-point line stays hidden when no usable type
     * was passed.
     */
    private var ooiType: OoiType = OoiType.OTHER
    /**
     * Handed to every WeatherIconBinder.bind call.
     */
    private var densitySuffix: Density = Density.DEFAULT
    private var isRightToLeft = false

    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    private lateinit var percentFormatter: PercentFormatter

    private var layout : View? = null
    private var currentContainer: ConstraintLayout? = null
    private var currentPattern: CoordinatorLayout? = null
    private var daysContainer: LinearLayout? = null
    private var currentDayIcon: ImageView? = null
    private var currentDayTemperature: TextView? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    private var temperatureWeatherGraph: TemperatureWeatherGraph? = null
    private var precipitationWeatherGraph: PrecipitationWeatherGraph? = null
    private var sunshineWeatherGraph: SunshineWeatherGraph? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var weatherPrecipitationHint: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if Arabic or Hebrew etc.
        val resources = resources
        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
        ooiId = arguments?.getString("ooi_id")
        // A missing argument, or one that is not an OoiType, falls back to OTHER through the safe
        // cast and the elvis operator.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: OoiType.OTHER
        // Scoped to this fragment, so the same view model instance survives configuration changes
        // and keeps its forecast LiveData.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        densitySuffix = Density.fromResources(resources)

        // Formatters for altitudes, temperatures, dates, times and percentages.
        val formatter = Formatter.create(requireContext())
        altitudeFormatter = formatter.altitudeFormatter
        temperatureFormatter = formatter.temperatureFormatter
        dateFormatter = formatter.dateFormatter
        timeFormatter = formatter.timeFormatter
        percentFormatter = formatter.percentFormatter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootLayout = LayoutHolder.inflate(R.layout.fragment_weather_module, inflater, container)
        layout = rootLayout.containerView

        // setupToolbar is called before the remaining lookups, while layout has just been assigned
        // from the holder.
        setupToolbar(layout?.findViewById<Toolbar>(R.id.toolbar))

        currentContainer = layout?.findViewById(R.id.weather_module_current_container)
        currentPattern = layout?.findViewById(R.id.weather_module_current_pattern)
        currentDayIcon = layout?.findViewById(R.id.weather_module_current_icon)
        currentDayTemperature = layout?.findViewById(R.id.weather_module_current_temperature)
        daysContainer = layout?.findViewById(R.id.weather_module_day_container)
        swipeRefreshLayout = layout?.findViewById(R.id.swipe_refresh_layout)
        loadingStateView = layout?.findViewById(R.id.loading_state)

        temperatureWeatherGraph = layout?.findViewById(R.id.temperature_weather_graph)
        precipitationWeatherGraph = layout?.findViewById(R.id.precipitation_weather_graph)
        snowfallHint = layout?.findViewById(R.id.weather_precipitation_snowfall_hint)
        rainfallHint = layout?.findViewById(R.id.weather_precipitation_rainfall_hint)
        snowfallUnit = layout?.findViewById(R.id.weather_precipitation_snowfall_unit)
        rainfallUnit = layout?.findViewById(R.id.weather_precipitation_rainfall_unit)
        weatherPrecipitationHint = layout?.findViewById(R.id.weather_precipitation_hint)
        sunshineWeatherGraph = layout?.findViewById(R.id.sunshine_weather_graph)

        // The pull distance is given in dp and converted to pixels, so the same physical swipe
        // length triggers a refresh on every screen density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is switched off again by setProgressState once the observer receives
                // the reloaded value.
                swipeRefreshLayout?.isRefreshing = true
                viewModel.tryReload()
            }
        })

        loadingStateView?.setOnReloadClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the swipe container and shows the busy indicator until the observer
                // reports a result.
                setProgressState(LoadingStateView.LoadingState.BUSY)
                viewModel.tryRefresh()
            }
        })

        onViewAttached(rootLayout.containerView)
        return rootLayout.containerView
    }

    /**
     * Pairs the loading view state with the visibility of the scrolling content. Only the IDLE
     * states show the content; BUSY and ERRONEOUS hide it, and any other state leaves the
     * visibility unchanged.
     */
    private fun setProgressState(state: LoadingStateView.LoadingState) {
        loadingStateView?.state = state

        when (state) {
            LoadingStateView.LoadingState.IDLE, LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY, LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            else -> {
            }
        }

        // Runs for every state, so any result ends a pull-to-refresh spinner, whether it succeeds
        // or fails.
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id nothing is observed, and the view keeps whatever state the layout gives
        // it.
        ooiId?.let { id ->
            setProgressState(LoadingStateView.LoadingState.BUSY)
            // Using viewLifecycleOwner ties the observer to the view, so it is removed when the
            // view is destroyed and never touches stale view references. This must run after
            // onCreateView, which is the case here.
            viewModel.weatherForecast(id).observe(viewLifecycleOwner, object : Observer<WeatherForecast?> {
                override fun onChanged(weatherForecast: WeatherForecast?) {
                    // A null value is treated as a failed load and shows the error state, which
                    // offers the reload button.
                    if (weatherForecast != null) {
                        setProgressState(LoadingStateView.LoadingState.IDLE)
                        displayForecast(weatherForecast)
                    } else {
                        setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                    }
                }
            })
        }
    }

    /**
     * Called once for every non-null emission, so each step sets values outright or clears old
     * content first; otherwise a refresh would mix old and new data.
     */
    private fun displayForecast(weatherForecast: WeatherForecast) {
        // Update icon and temperatures for the current day
        WeatherIconBinder.bind(
            requireContext(),
            currentDayIcon,
            weatherForecast.iconBaseUrl,
            weatherForecast.current,
            WeatherIconBinder.IconSize.LARGE,
            densitySuffix
        )
        // high is cut to an Int before formatting, which truncates toward zero; for example, 12.8
        // becomes 12 and -0.5 becomes 0.
        currentDayTemperature?.let { temperatureTextView ->
            val temperature = weatherForecast.current.temperature.let { temperature ->
                temperatureFormatter.degreeCelsius(temperature.high.toInt()).format()
            }
            temperatureTextView.text = temperature
        }
        temperatureWeatherGraph?.setData(weatherForecast)
        precipitationWeatherGraph?.setData(weatherForecast)
        sunshineWeatherGraph?.setData(weatherForecast)

        // The same localized hint is set on every call, independent of the forecast data.
        weatherPrecipitationHint?.text = StringUtils.toCharSequence(getString(R.string.weather_precipitation_probability))

        snowfallUnit?.text = altitudeFormatter.snowfallUnit()
        rainfallUnit?.text = altitudeFormatter.rainfallUnit()

        // Set the background for the current day
        ColorParser.parse(weatherForecast.current?.icon?.backgroundColor)?.let { color ->
            currentContainer?.setBackgroundColor(color)
        }

        // This overload takes no IconSize and fills the pattern layer behind the current-day
        // header.
        WeatherIconBinder.bind(
            requireContext(),
            currentPattern,
            weatherForecast.iconBaseUrl,
            weatherForecast.current,
            densitySuffix
        )

        // Fill in the starting point if we deal with a tour
        val altitude = weatherForecast.point.altitude
        // The start-point line needs both a real altitude (NaN means none) and a TOUR type; in
        // every other case the view is hidden.
        if (!java.lang.Double.isNaN(altitude) && ooiType === OoiType.TOUR) {
            // The altitude is given in meters and becomes the first placeholder of the localized
            // start-point string.
            val tourStartText = altitudeFormatter.fromMeters(weatherForecast.point.altitude)
            layout?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.let { startPointTextView ->
                startPointTextView.text = PlaceholderFormatter
                    .from(requireContext(), R.string.weather_tourStartpoint)
                    .firstParam(tourStartText)
                    .format()
            }
        } else {
            layout?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.let { view ->
                view.visibility = View.GONE
            }
        }

        // Fill in the rows for the 10 day overview
        daysContainer?.removeAllViews()

        // The two flags collect results across all days and control the legend hints after the
        // loop.
        val inflater = layoutInflater
        var hasSnowfall = false
        var hasRainfall = false

        // dayIndex is the position in forecast.days and is captured by each row's click listener
        // to select the matching day page.
        for ((dayIndex, day) in weatherForecast.days.withIndex()) {
            if (day.getForecast().precipitation.snow > 0) {
                hasSnowfall = true
            }

            if (day.getForecast().precipitation.rain > 0) {
                hasRainfall = true
            }

            // The title of the day; if it is only the weekday, the formatted date is shown instead.
            var title: String? = day.title
            // When the server title is just the weekday, it is replaced by a formatted date, so
            // rows stay distinguishable across more than one week.
            if (day.title == day.weekday) {
                // Abbreviated weekday with numeric date (DateUtils format flags)
                title = dateFormatter.fromFormattedString(day.date).formatWithFlags(163858)
            }

            // Load the layout and get its elements.
            @SuppressLint("InflateParams") val listItem = inflater.inflate(R.layout.view_weather_day_row, null)
            // These lookups depend on the ids in view_weather_day_row; a missing id would make the
            // non-null calls below throw.
            val textTextView = listItem.findViewById<TextView>(R.id.weather_module_day_text)
            val iconImageView = listItem.findViewById<ImageView>(R.id.weather_module_day_icon)
            val temperatureTextView = listItem.findViewById<TextView>(R.id.weather_module_day_temperature)
            val precipitationTextView = listItem.findViewById<TextView>(R.id.weather_module_day_precipitation)
            val sunshineTextView = listItem.findViewById<TextView>(R.id.weather_module_day_sun_hours)

            // Set the title ...
            textTextView.text = title

            // ... icon ...
            WeatherIconBinder.bind(
                requireContext(),
                iconImageView,
                weatherForecast.iconBaseUrl,
                day.getForecast(),
                WeatherIconBinder.IconSize.NORMAL,
                densitySuffix
            )

            // ... temperatures ...
            WeatherIconBinder.bindTemperature(
                requireContext(),
                temperatureTextView,
                day.getForecast().temperature,
                temperatureFormatter,
                true
            )

            // ... precipitation ...
            if (day.getForecast().precipitation.snow > 0
                || day.getForecast().precipitation.probability == 0 && day.getForecast().temperature.high.toInt() < 0) {
                // Because && binds tighter than ||, the snowflake shows when snow > 0, or when the
                // probability is 0 and high truncates below zero. For example, snow 0, probability
                // 0, high -3.7 gives -3 < 0, so the snowflake shows; high -0.5 gives 0, so it does
                // not.
                val snowflakeDrawable: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                // In right-to-left layouts the icon goes on the right, so it leads the text in
                // reading order.
                if (isRightToLeft) {
                    precipitationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, snowflakeDrawable, null)
                } else {
                    precipitationTextView.setCompoundDrawablesWithIntrinsicBounds(snowflakeDrawable, null, null, null)
                }
            }
            // The probability text is set for every day, whether or not a snowflake was added.
            precipitationTextView.text = percentFormatter.value(day.getForecast().precipitation.probability).format()

            // ... and hours of sun.
            sunshineTextView.text = timeFormatter.fromHours(day.getForecast().main.hoursOfSun).formatHours(Format.oneDecimalDigit())

            // Each day has its own weather details page.
            listItem.setOnClickListener(object : View.OnClickListener {
                // The navigation is skipped if no id is present, which should not happen once the
                // forecast has loaded.
                override fun onClick(v: View) {
                    ooiId?.let {
                        // Opens the day pager at the tapped day, passing null for its second
                        // argument.
                        fragmentNavigator.navigateTo(WeatherDayViewPagerModuleFragment.newInstance(it, null, ooiType, dayIndex), null)
                    }
                }
            })

            // The Day is highlighted if it is a weekend
            if (day.isWeekend) {
                // Rows are freshly inflated on each call, so non-weekend rows keep the row
                // layout's default background without needing a reset.
                listItem.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_background))
            }

            // The row was inflated without a parent, so its layout parameters are taken from the
            // container when it is added here.
            daysContainer?.addView(listItem)
        }

        // Each legend hint is visible only if at least one day has a positive amount; an empty day
        // list hides both.
        snowfallHint?.visibility = if (hasSnowfall) View.VISIBLE else View.GONE
        rainfallHint?.visibility = if (hasRainfall) View.VISIBLE else View.GONE
    }
}
