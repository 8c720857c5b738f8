/*
 * Renders one avalanche region's report as a collapsible card: a header that toggles a details
 * block, forenoon and afternoon (or all-day) danger icons with exposition roses, optional text
 * sections, a source link and a five-day strip of danger levels. init() runs from every
 * constructor, inflates the layout, caches child views and builds the date formatter. Callers then
 * use applyAvalancheReport(), which stores the report and delegates the shared rendering to
 * applyReport() before building the history strip. Header, legend, source-link and day taps are
 * forwarded to every registered Listener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.gallery.DangerImageLoader
import com.zendelix.showcase.content.verbose.AvalancheUtils
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max

class AvalancheRegionView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Kept so the day-strip click handlers can read the report id; it is replaced on every
     * applyAvalancheReport() call.
     */
    private var currentAvalancheReport: AvalancheReport? = null

    private var headerView: TextView? = null
    private var detailsContainer: LinearLayout? = null
    private var firstDanger: ConstraintLayout? = null
    private var firstDangerIcon: ImageView? = null
    private var firstDangerExposition: ExpositionView? = null
    /**
     * Captured once from the inflated layout so applyReport() can restore the forenoon title after
     * a previous all-day report replaced it with the full-time string.
     */
    private var firstDangerDefaultTitle: CharSequence? = null
    private var secondDanger: ConstraintLayout? = null
    private var secondDangerIcon: ImageView? = null
    private var secondDangerExposition: ExpositionView? = null
    private var sourceText: TextView? = null
    private var updatedAtText: TextView? = null
    private var btnLegend: StandardButton? = null

    private var highlightsText: TextView? = null

    private var avalancheDangerLabel: TextView? = null
    private var avalancheDangerText: TextView? = null

    private var snowpackStructureLabel: TextView? = null
    private var snowpackStructureText: TextView? = null

    private var weatherLabel: TextView? = null
    private var weatherText: TextView? = null

    private var trendLabel: TextView? = null
    private var trendText: TextView? = null

    private var sourceLink: TextView? = null

    private var dangerLevelText: TextView? = null
    private var dangerLevelContainer: LinearLayout? = null

    /**
     * Expanded state read by the header click handler; showDetails() and alwaysShowDetails() are
     * the only writers, so the arrow icon and this flag stay in step.
     */
    private var detailsVisible = false

    /**
     * Each click handler iterates this list when the click happens, so listeners added after
     * binding still receive events; the same listener can be added more than once and is then
     * called once per entry.
     */
    private var listener: ArrayList<AvalancheRegionView.Listener> = ArrayList()

    /**
     * Every lookup may return null, which is why each cached view is nullable and every later
     * access goes through a safe call.
     */
    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_region, this)

        headerView = findViewById(R.id.avalanche_region_header)
        detailsContainer = findViewById(R.id.avalanche_region_details)
        firstDanger = findViewById(R.id.avalanche_region_first_danger)
        firstDangerIcon = findViewById(R.id.avalanche_region_first_danger_icon)
        firstDangerExposition = findViewById(R.id.avalanche_region_first_danger_exposition)
        firstDangerDefaultTitle = findViewById<TextView?>(R.id.avalanche_region_first_danger_title)?.text
        secondDanger = findViewById(R.id.avalanche_region_second_danger)
        secondDangerIcon = findViewById(R.id.avalanche_region_second_danger_icon)
        secondDangerExposition = findViewById(R.id.avalanche_region_second_danger_exposition)
        sourceText = findViewById(R.id.avalanche_region_source)
        updatedAtText = findViewById(R.id.avalanche_region_updated_at)
        btnLegend = findViewById(R.id.avalanche_region_legend_btn)

        highlightsText = findViewById(R.id.avalanche_region_text_avalanche_highlights)
        avalancheDangerLabel = findViewById(R.id.avalanche_region_text_avalanche_danger_label)
        avalancheDangerText = findViewById(R.id.avalanche_region_text_avalanche_danger)
        snowpackStructureLabel = findViewById(R.id.avalanche_region_text_snowpack_structure_label)
        snowpackStructureText = findViewById(R.id.avalanche_region_text_snowpack_structure)
        weatherLabel = findViewById(R.id.avalanche_region_text_weather_label)
        weatherText = findViewById(R.id.avalanche_region_text_weather)
        trendLabel = findViewById(R.id.avalanche_region_text_trend_label)
        trendText = findViewById(R.id.avalanche_region_text_trend)
        sourceLink = findViewById(R.id.avalanche_region_source_link)

        dangerLevelText = findViewById(R.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer = findViewById(R.id.avalanche_region_danger_level_container)

        // Legend taps carry no data and are passed to each listener unchanged.
        btnLegend?.setOnClickListener {
            listener.forEach { it.onLegendRequested() }
        }

        // Tapping the header flips the current state, so repeated taps alternate between expanded
        // and collapsed.
        headerView?.setOnClickListener {
            showDetails(!detailsVisible)
        }

        // Set last here, but init() runs inside every constructor, so the formatter exists before
        // applyReport() or the weekday helpers can be called.
        dateFormatter = Formatter.create(context).dateFormatter
    }

    /**
     * lateinit because it needs a Context, which is only available once a constructor has run.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Sets both the container visibility and the header's trailing arrow, up when expanded and
     * down when collapsed, so the two always match the flag.
     */
    fun showDetails(show: Boolean) {
        detailsVisible = show
        if (show) {
            detailsContainer?.visibility = View.VISIBLE
            headerView?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null)
        } else {
            detailsContainer?.visibility = View.GONE
            headerView?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_arrowhead_down_16dp), null)
        }
    }

    /**
     * Removes the header's click handler, so the details stay expanded below the region's title
     * and cannot be collapsed again.
     */
    fun alwaysShowDetails() {
        headerView?.setOnClickListener(null)
        detailsVisible = true
        detailsContainer?.visibility = View.VISIBLE
        headerView?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null)
    }

    /**
     * Binds the parts shared by every report: title, source line, last-modified date, danger
     * icons, text sections and source link. The only state it writes outside the child views is
     * the source link's click handler.
     */
    fun applyReport(report: Report, title: String, source: Source) {
        headerView?.text = title

        sourceText?.text = PlaceholderFormatter.from(context, R.string.source_with_placeholder)
                .valueParam(source.name)
                .format()

        // The report's creation time arrives as a formatted string and is parsed back through the
        // same formatter before being reformatted for display.
        updatedAtText?.text = PlaceholderFormatter.from(context, R.string.last_modified_with_placeholder)
                .valueParam(dateFormatter.fromFormattedString(report.valid.createdAt).formatWithFlags(20))
                .format()

        // Only the first danger entry for each daytime is used; any later duplicates are ignored.
        val forenoon = report.dangers.firstOrNull { it.daytime == Daytime.FORENOON }
        if (forenoon != null) {
            firstDanger?.visibility = View.VISIBLE
            // Restores the default title because the all-day branch below may have overwritten the
            // same TextView on an earlier bind.
            findViewById<TextView?>(R.id.avalanche_region_first_danger_title)?.text = firstDangerDefaultTitle
            firstDangerIcon?.let {
                it.contentDescription = AvalancheUtils.iconDescription(context, forenoon.dangerLevels)
                DangerImageLoader.load(
                        context,
                        OAGlide.with(this),
                        forenoon.dangerLevels.bottom,
                        forenoon.dangerLevels.top,
                        forenoon.dangerLevels.altitude
                )
                        .into(it)
            }
        } else {
            firstDanger?.visibility = View.GONE
        }

        // The exposition view is cleared and redrawn only when an exposition is present.
        forenoon?.exposition?.let { firstExposition ->
            firstDangerExposition?.clear()
            firstDangerExposition?.showExpositions(firstExposition, true)
        }

        val afternoon = report.dangers.firstOrNull { it.daytime == Daytime.AFTERNOON }
        if (afternoon != null) {
            secondDanger?.visibility = View.VISIBLE
            secondDangerIcon?.let {
                it.contentDescription = AvalancheUtils.iconDescription(context, afternoon.dangerLevels)
                DangerImageLoader.load(
                        context,
                        OAGlide.with(this),
                        afternoon.dangerLevels.bottom,
                        afternoon.dangerLevels.top,
                        afternoon.dangerLevels.altitude
                )
                        .into(it)
            }
        } else {
            secondDanger?.visibility = View.GONE
        }

        afternoon?.exposition?.let { secondExposition ->
            secondDangerExposition?.clear()
            secondDangerExposition?.showExpositions(secondExposition, true)
        }

        // The all-day entry is consulted only when neither forenoon nor afternoon exists, and it
        // reuses the first slot with a full-time title. For example, dangers holding only an
        // ALLDAY entry show the first slot and hide the second.
        if (forenoon == null && afternoon == null) {
            val allDay = report.dangers.firstOrNull { it.daytime == Daytime.ALLDAY }
            if (allDay != null) {
                firstDanger?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.avalanche_region_first_danger_title)?.text = context.getString(R.string.fullTime)
                firstDangerIcon?.let {
                    it.contentDescription = AvalancheUtils.iconDescription(context, allDay.dangerLevels)
                    DangerImageLoader.load(
                            context,
                            OAGlide.with(this),
                            allDay.dangerLevels.bottom,
                            allDay.dangerLevels.top,
                            allDay.dangerLevels.altitude
                    )
                            .into(it)
                }
            } else {
                firstDanger?.visibility = View.GONE
            }

            allDay?.exposition?.let { wholeDayExposition ->
                firstDangerExposition?.clear()
                firstDangerExposition?.showExpositions(wholeDayExposition, true)
            }
        }

        // With texts present, each section shows or hides on its own; with texts null, every label
        // and body is hidden.
        report.texts?.let { texts ->
            updateVisibility(texts.highlights, null, highlightsText)
            updateVisibility(texts.avalancheDanger, avalancheDangerLabel, avalancheDangerText)
            updateVisibility(texts.snowpackStructure, snowpackStructureLabel, snowpackStructureText)
            updateVisibility(texts.weatherDescription, weatherLabel, weatherText)
            updateVisibility(texts.trend, trendLabel, trendText)
        } ?: run {
            highlightsText?.visibility = View.GONE
            avalancheDangerLabel?.visibility = View.GONE
            avalancheDangerText?.visibility = View.GONE
            snowpackStructureLabel?.visibility = View.GONE
            snowpackStructureText?.visibility = View.GONE
            weatherLabel?.visibility = View.GONE
            weatherText?.visibility = View.GONE
            trendLabel?.visibility = View.GONE
            trendText?.visibility = View.GONE
        }

        val sourceName = source.name
        val sourceUrl = source.url

        // The link appears only when both name and URL are non-blank; otherwise any handler from a
        // previous bind stays attached to the hidden view.
        if (!sourceName.isNullOrBlank() && !sourceUrl.isNullOrBlank()) {
            sourceLink?.visibility = View.VISIBLE
            sourceLink?.text = source.name
            sourceLink?.setOnClickListener {
                listener.forEach {
                    it.onSourceClick(source.url)
                }
            }
        } else {
            sourceLink?.visibility = View.GONE
        }
    }

    /**
     * Stores the report for the click handlers, renders the shared part, then builds the history
     * strip only when at least one history entry exists.
     */
    fun applyAvalancheReport(avalancheReport: AvalancheReport) {
        this.currentAvalancheReport = avalancheReport
        applyReport(avalancheReport.report, avalancheReport.title, avalancheReport.meta.source)

        // With an empty history the strip views are left as they were, neither shown nor hidden
        // here.
        val historyItem = avalancheReport.history.firstOrNull()
        if (historyItem != null) {
            findViewById<View?>(R.id.avalanche_region_overall_danger_level_divider)?.visibility = View.VISIBLE
            findViewById<View?>(R.id.avalanche_region_overall_danger_level)?.visibility = View.VISIBLE
            dangerLevelText?.visibility = View.VISIBLE
            dangerLevelContainer?.visibility = View.VISIBLE

            // Index 0 holds the current report and indexes 1 onward hold the history entries in
            // their given order, which the click index below depends on.
            val allDays = ArrayList<Report>()
            allDays.add(avalancheReport.report)
            allDays.addAll(avalancheReport.history)

            val now = Date()
            val nowDate = now.time
            // Starts four days back so the five iterations cover four past days plus today.
            var day = nowDate - TimeUnit.DAYS.toMillis(4)

            // Cleared first so a repeated bind does not append a second set of day views.
            dangerLevelContainer?.removeAllViews()
            for (i in 0..4) {

                val dayView = AvalancheDayView(context)

                // Reports are matched to a day by comparing formatted strings with the same flags
                // on both sides, so any two timestamps that format alike count as the same day.
                val dayReport = allDays.firstOrNull {
                    dateFormatter.fromFormattedString(it.valid.createdAt).formatWithFlags(16) == dateFormatter.fromMillis(day).formatWithFlags(16)
                }
                if (dayReport != null) {
                    val danger = LocationConverter.getDanger(dayReport)
                    // The shown level is the larger of the bottom and top levels, or -1 when
                    // LocationConverter finds no danger in the report.
                    val level = danger?.let {
                        max(it.dangerLevels.bottom, it.dangerLevels.top)
                    } ?: -1
                    dayView.update(false, level, formatWeekday(dayReport.valid.createdAt))

                    val oid = this.currentAvalancheReport?.id
                    if (this.currentAvalancheReport == null || oid == null) {
                        dayView.update(false, 0, formatWeekday(day))
                    } else {
                        dayView.setOnClickListener {
                            listener.forEach {
                                // The index is shifted down by one so history entries map to
                                // 0-based history positions; the current report yields -1.
                                it.onHistoryItemSelected(oid, allDays.indexOf(dayReport) - 1)
                            }
                        }
                    }
                } else {
                    // Days with no matching report show level 0 with the weekday computed from the
                    // loop's timestamp.
                    dayView.update(false, 0, formatWeekday(day))
                }
                // The last iteration is today: it gets the localized "today" title, and the
                // timestamp is no longer advanced.
                if (i == 4) {
                    dayView.setTitle(context.resources.getString(R.string.today))
                } else {
                    day += TimeUnit.DAYS.toMillis(1)
                }

                dangerLevelContainer?.addView(dayView)
            }

            // The range text is nested: the inner string holds the start and end dates and is
            // inserted into the outer one. Both bounds are computed from the same instant as the
            // strip, so the text and the five day views match.
            dangerLevelText?.text = PlaceholderFormatter.from(context, R.string.review_from_to)
                    .valueParam(
                            PlaceholderFormatter.from(context, R.string.payment_date_from_to)
                                    .firstParam(
                                            dateFormatter.fromMillis(nowDate - TimeUnit.DAYS.toMillis(4)).formatWithFlags(16)
                                    )
                                    .secondParam(
                                            dateFormatter.fromMillis(now.time).formatWithFlags(20)
                                    )
                                    .format()
                    )
                    .format()
        }
    }

    /**
     * Two overloads give the same formatting for a report's string timestamp and a raw millisecond
     * value, so matched and unmatched days are labelled alike.
     */
    private fun formatWeekday(dateString: String): String {
        return dateFormatter.fromFormattedString(dateString).formatWithFlags(32770)
    }

    private fun formatWeekday(millis: Long): String {
        return dateFormatter.fromMillis(millis).formatWithFlags(32770)
    }

    /**
     * Shows the optional label together with its text only for non-empty text; a null or empty
     * string hides both and leaves the old text in place.
     */
    private fun updateVisibility(text: String?, labelView: TextView?, textView: TextView?) {
        if (!text.isNullOrEmpty()) {
            labelView?.visibility = View.VISIBLE
            textView?.visibility = View.VISIBLE
            textView?.text = text
        } else {
            labelView?.visibility = View.GONE
            textView?.visibility = View.GONE
        }
    }

    /**
     * Listeners are only ever added; nothing here removes them.
     */
    fun addListener(newListener: AvalancheRegionView.Listener) {
        listener.add(newListener)
    }

    /**
     * onHistoryItemSelected receives the report id and the shifted index described above, and
     * onSourceClick receives the source URL read when the tap happens.
     */
    interface Listener {
        fun onLegendRequested()
        fun onSourceClick(url: String)
        fun onHistoryItemSelected(avalancheReportId: String, index: Int)
    }
}
