/*
 * Builds a vertical cell with a square sign icon above a distance line and a text line, and
 * refills all three on each route course passed to apply. On the route it shows the next crossing
 * meant for the UI channel. Off the route it shows a clear icon, the distance back to the route
 * and a "not on route" text.
 */
package com.zendelix.showcase.navigation.views

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel

/**
 * The next crossing shown on screen: its sign, the distance to it and its text; off the route, the
 * distance back to the route.
 */
class CrossingView(context: Context) : LinearLayout(context), RouteCourseView {

    private val signView = ImageView(context)
    private val distanceView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); gravity = Gravity.CENTER_HORIZONTAL }
    private val textView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER_HORIZONTAL }

    init {
        // the sign above its distance and text, so that a narrow cell breaks no word
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The sign is 40 dp square, converted to whole pixels: at density 2.0 that is 80 px, and
        // at 1.5 it is 60 px.
        val signSize = (40 * resources.displayMetrics.density).toInt()
        addView(signView, LayoutParams(signSize, signSize))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(distanceView)
            addView(textView)
        })
    }

    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, routeCourse: RouteCourse) {
        if (!routeCourse.onRoute) {
            signView.setImageResource(R.drawable.ic_clear_24dp)
            // The mirroring is reset here because an earlier on-route call may have flipped the
            // view with scaleX -1.
            signView.scaleX = 1f
            distanceView.text = NavigationUtils.formatDistance(formatter, routeCourse.locationMatch.distanceToRoute)
            textView.text = context.getString(R.string.nav_dashboard_notonroute)
            return
        }
        // There may be no next crossing; then sign is null and the text stays empty.
        val crossing = routeCourse.nextCrossing(OutputChannel.UI)
        val sign = crossing?.crossing?.announcement?.sign
        val icon = NavigationUtils.drawableForSign(sign)
        // A resource id of 0 means no drawable exists for the sign, so the old image is removed
        // rather than left showing.
        if (icon != 0) signView.setImageResource(icon) else signView.setImageDrawable(null)
        signView.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1f else 1f
        // When there is no crossing distance, the distance shown is what remains of the whole
        // route.
        distanceView.text = NavigationUtils.formatDistance(formatter, crossing?.distance ?: routeCourse.remainingDistance)
        textView.text = sign?.text ?: ""
    }
}
