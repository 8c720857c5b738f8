/*
 * Lays out up to four dashboard cells in a horizontal container of two column layouts and relays
 * tracking updates to whatever views sit in those cells. Each cell is filled with a fresh view
 * built by a ViewType constant. After every change, empty cells are hidden, and dividers and
 * weight sums are recalculated from which cells remain. A route-course update reaches only cell
 * views that implement RouteCourseView, and a data-collector bundle reaches only cell views that
 * implement DataCollectorBundleView. The layout must be inflated and the lateinit fields bound,
 * which the constructor does, before any cell is set or any update is applied.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.navigation.views.CrossingView
import com.zendelix.showcase.navigation.views.RemainingValueView
import com.zendelix.showcase.navigation.views.RouteCourseView

class TrackingViewContainer(context: Context, viewTypes: List<ViewType>?) : LinearLayout(context),
    RouteCourseView, DataCollectorBundleView {

    /**
     * Each constant names one kind of cell content; getView maps it to a concrete view and the
     * update logic that view will run.
     */
    enum class ViewType {
        CURRENT_SPEED_VIEW,
        AVERAGE_SPEED_VIEW,
        MOVING_TIME_VIEW,
        CURRENT_ALTITUDE_VIEW,
        CROSSING_VIEW,
        REMAINING_DISTANCE_VIEW,
        REMAINING_TIME_VIEW;

        /**
         * Builds a new view on every call, so two cells of the same type never share an instance.
         * Dashboard items update from a DataCollectorBundle, while remaining-value views update
         * from a RouteCourse through the lambda passed to them.
         */
        fun getView(context: Context): View {
            return when (this) {
                CURRENT_SPEED_VIEW -> DashboardItemView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_currentspeed,
                    com.zendelix.mountnpass.R.drawable.ic_speedometer_16dp,
                    { view, bundle, formatter ->
                        view.text = formatter.speedFormatter.metersPerSecond(bundle.currentSpeed).format()
                        // The accessibility label is prefixed to the text just shown, so the
                        // spoken value always matches what is displayed.
                        view.contentDescription =
                            "${context.getString(R.string.accessibility_current_speed)} ${view.text}"
                    }
                )
                AVERAGE_SPEED_VIEW -> DashboardItemView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_avrgspeed,
                    com.zendelix.mountnpass.R.drawable.ic_average_16dp,
                    { view, bundle, formatter ->
                        view.text = formatter.speedFormatter.metersPerSecond(bundle.averageSpeed).format()
                        view.contentDescription =
                            "${context.getString(R.string.accessibility_average_speed)} ${view.text}"
                    }
                )
                MOVING_TIME_VIEW -> DashboardItemView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_movtime,
                    com.zendelix.mountnpass.R.drawable.ic_clock_16dp,
                    { view, bundle, formatter ->
                        view.text = formatter.timeFormatter.fromMillis(bundle.movedMilliseconds).formatDuration(true)
                        // The spoken form is built separately with the accessibility duration
                        // formatter rather than reusing the visible text.
                        view.contentDescription = context.getString(
                            com.zendelix.mountnpass.R.string.nav_dashboard_label_movtime
                        ) + " " + formatter.timeFormatter.fromMillis(bundle.movedMilliseconds).formatDurationAsAccessibilityString(true)
                        // While the bundle reports no movement, the value pulses to show the timer
                        // is paused, and movement clears the pulse again.
                        if (bundle.isMoving) {
                            view.clearAnimation()
                        } else {
                            // Starting only when no animation is attached keeps repeated updates
                            // from restarting the pulse, which would otherwise reset it on every
                            // bundle.
                            if (view.animation == null) {
                                AlphaAnimation(1.0f, 0.5f).apply {
                                    repeatCount = Animation.INFINITE
                                    repeatMode = Animation.REVERSE
                                    // With reverse repeat, each fade takes 1000 ms in one
                                    // direction, so one full bright-dim-bright cycle lasts 2
                                    // seconds.
                                    duration = 1000L
                                    view.startAnimation(this)
                                }
                            }
                        }
                    }
                )
                CURRENT_ALTITUDE_VIEW -> DashboardItemView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_currentaltitude,
                    com.zendelix.mountnpass.R.drawable.ic_highest_point,
                    { view, bundle, formatter ->
                        view.text = String.format(
                            formatter.altitudeFormatter.fromMeters(bundle.currentAltitude)
                        )
                        view.contentDescription = "${
                            context.getString(com.zendelix.mountnpass.R.string.nav_dashboard_label_currentaltitude)
                        } ${view.text}"
                    }
                )
                CROSSING_VIEW -> CrossingView(context)
                REMAINING_DISTANCE_VIEW -> RemainingValueView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_distancetogo,
                    com.zendelix.mountnpass.R.drawable.ic_arrow_left_right_16dp,
                    { view, course, formatter ->
                        if (course.onRoute) {
                            // The remaining distance is only shown while the course reports being
                            // on route.
                            view.text =
                                NavigationUtils.formatDistance(formatter, course.remainingDistance)
                            view.contentDescription = context.getString(
                                R.string.accessibility_remaining_distance
                            ) + " " + view.text
                        } else {
                            // Off route, a dash is displayed and the description reads the label
                            // followed by the unknown string.
                            view.text = context.getString(
                                com.zendelix.mountnpass.R.string.text_dash
                            )
                            view.contentDescription = context.getString(
                                R.string.accessibility_remaining_distance
                            ) + " " + context.getString(
                                com.zendelix.skyline.R.string.unknown
                            )
                        }
                    }
                )
                REMAINING_TIME_VIEW -> RemainingValueView(
                    context,
                    com.zendelix.mountnpass.R.string.nav_dashboard_label_timetogo,
                    com.zendelix.mountnpass.R.drawable.ic_clock_16dp,
                    { view, course, formatter ->
                        val remainingTimeMills = course.remainingTimeMillis
                        // Either being off route or lacking a remaining time estimate falls back
                        // to the dash, so a null value is never passed to the time formatter.
                        if (!course.onRoute || remainingTimeMills == null) {
                            view.text = context.getString(com.zendelix.mountnpass.R.string.text_dash)
                            view.contentDescription = context.getString(
                                R.string.accessibility_remaining_time
                            ) + " " + context.getString(
                                com.zendelix.skyline.R.string.unknown
                            )
                        } else {
                            view.text =
                                formatter.timeFormatter.fromMillis(remainingTimeMills).formatDuration()
                            view.contentDescription = context.getString(
                                R.string.accessibility_remaining_time
                            ) + " " + formatter.timeFormatter.fromMillis(remainingTimeMills).formatDurationAsAccessibilityString(false)
                        }
                    }
                )
            }
        }
    }

    /**
     * Holds cell one to cell four in that order, so the index given to setCell is the position in
     * this array, valid from 0 to 3.
     */
    private lateinit var cells: Array<FrameLayout>
    private lateinit var startCellLayout: LinearLayout
    private lateinit var endCellLayout: LinearLayout
    private lateinit var dividerVertical: View
    private lateinit var dividerHorizontalStart: View
    private lateinit var dividerHorizontalEnd: View

    /**
     * Runs during construction, so every lateinit field is bound before any other method can run.
     */
    init {
        init(context, viewTypes)
    }

    fun init(context: Context, viewTypes: List<ViewType>?) {
        // Inflating with this as the root attaches the layout's children here, which the
        // findViewById calls below depend on.
        View.inflate(context, R.layout.view_route_course_view_container, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))

        orientation = HORIZONTAL
        weightSum = 2.0f

        startCellLayout = findViewById(R.id.start_cell_layout)
        endCellLayout = findViewById(R.id.end_cell_layout)
        cells = arrayOf(
            findViewById(R.id.cell_one),
            findViewById(R.id.cell_two),
            findViewById(R.id.cell_three),
            findViewById(R.id.cell_four)
        )

        dividerVertical = findViewById(R.id.divider_vertical)
        dividerHorizontalStart = findViewById(R.id.divider_horizontal_start)
        dividerHorizontalEnd = findViewById(R.id.divider_horizontal_end)

        // A null list leaves every cell empty, entries past the fourth are ignored, and a shorter
        // list leaves the remaining cells unfilled.
        if (viewTypes != null) {
            for (index in 0..3) {
                val viewType = viewTypes.getOrNull(index)
                if (viewType != null) {
                    setCell(index, viewType)
                }
            }
        }
    }

    /**
     * Unlike the constructor path, the list is not capped: a fifth entry makes setCell throw after
     * the first four cells have been replaced, and cells beyond the list's length keep their
     * previous views.
     */
    fun setCells(cells: List<ViewType>) {
        cells.forEachIndexed { i, viewType -> setCell(i, viewType) }
    }

    /**
     * The view is created before the index is checked, so an out-of-range index still builds a
     * view before the IllegalArgumentException is thrown. A valid index replaces whatever the cell
     * held.
     */
    fun setCell(index: Int, viewType: ViewType) {
        val view = viewType.getView(context)
        val cell =
            cells.getOrNull(index) ?: throw IllegalArgumentException("Cell index must be in [0,3]")
        cell.removeAllViews()
        // The view fills its cell and is centred in it.
        cell.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Visibility and weights are recomputed after every single cell change, so the container
        // is consistent after each call.
        adaptChildVisibility()
    }

    // Empty cells are hidden; dividers and weight sums follow the visible cells
    private fun adaptChildVisibility() {
        // A cell counts as visible exactly when it holds a child view, which setCell always adds.
        cells.forEach { cell ->
            cell.visibility = if (cell.childCount == 0) GONE else VISIBLE
        }

        val cellOneVisible = cells.getOrNull(0)?.visibility == VISIBLE
        val cellTwoVisible = cells.getOrNull(1)?.visibility == VISIBLE
        val cellThreeVisible = cells.getOrNull(2)?.visibility == VISIBLE
        val cellFourVisible = cells.getOrNull(3)?.visibility == VISIBLE
        val allTopCellsHidden = !cellOneVisible && !cellTwoVisible
        val allBottomCellsHidden = !cellThreeVisible && !cellFourVisible

        // A horizontal divider appears only when both cells it separates are shown.
        dividerHorizontalStart.visibility =
            if (cellOneVisible && cellTwoVisible) VISIBLE else GONE
        dividerHorizontalEnd.visibility =
            if (cellThreeVisible && cellFourVisible) VISIBLE else GONE
        // The vertical divider and the container's weight sum of 2 need content on both sides. For
        // example, with only cells one and two filled, the bottom pair is hidden, so the divider
        // is gone and the weight sum drops to 1.
        dividerVertical.visibility =
            if (allTopCellsHidden || allBottomCellsHidden) GONE else VISIBLE

        // With cells one, two and three filled and cell four empty, this gives 2 for the start
        // layout and 1 for the end layout, while the container's weight sum stays 2.
        startCellLayout.weightSum = if (cellOneVisible && cellTwoVisible) 2.0f else 1.0f
        endCellLayout.weightSum = if (cellThreeVisible && cellFourVisible) 2.0f else 1.0f

        weightSum = if (allTopCellsHidden || allBottomCellsHidden) 1.0f else 2.0f
    }

    override fun apply(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        routeCourse: RouteCourse
    ) {
        // Children that do not implement RouteCourseView are skipped by the safe cast, so
        // dashboard items simply ignore route updates.
        cells.forEach { childSequence: FrameLayout ->
            childSequence.getChildViews().forEach { child ->
                (child as? RouteCourseView)?.apply(oa, glideRequests, formatter, routeCourse)
            }
        }
    }

    override fun apply(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        dataCollectorBundle: DataCollectorBundle
    ) {
        // This mirrors the route path for bundles, so only views built with bundle update logic,
        // such as the dashboard items, react, and route-only views are skipped.
        cells.forEach { childSequence ->
            childSequence.getChildViews().forEach { child ->
                (child as? DataCollectorBundleView)?.apply(
                    oa, glideRequests, formatter, dataCollectorBundle
                )
            }
        }
    }

}
