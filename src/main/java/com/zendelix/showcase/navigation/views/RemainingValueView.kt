/*
 * A dashboard cell whose value text is filled by a function given at construction. On each route
 * course, apply hands valueView, the course and the formatter to bind, so the creator decides what
 * is shown and how.
 */
package com.zendelix.showcase.navigation.views

import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.formatter.Formatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.trackrecorder.dashboard.DashboardItemView

/** A dashboard cell whose value [bind] fills from each route course (what remains of the route). */
class RemainingValueView(
    context: Context,
    @StringRes label: Int,
    @DrawableRes icon: Int,
    private val bind: (TextView, RouteCourse, Formatter) -> Unit
) : DashboardItemView(context, label, icon), RouteCourseView {

    /**
     * The cell keeps no state of its own; each call simply overwrites the value through bind.
     */
    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, routeCourse: RouteCourse) =
        bind(valueView, routeCourse, formatter)
}
