/*
 * Builds one dashboard cell as a vertical, centred LinearLayout holding a small caption with its
 * icon, then a larger value text. The value starts as a dash and changes only when apply runs the
 * bind function given to the constructor; without one the dash stays.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * One dashboard cell: an icon and a label above a value, which [bind] fills from each bundle.
 */
open class DashboardItemView(
    context: Context,
    @StringRes label: Int,
    @DrawableRes icon: Int,
    private val bind: ((TextView, DataCollectorBundle, Formatter) -> Unit)? = null
) : LinearLayout(context), DataCollectorBundleView {

    protected val valueView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        setTextColor(ContextCompat.getColor(context, R.color.oa_gray_27))
        text = context.getString(R.string.text_dash)
    }

    /**
     * The caption is added first, so it sits above the value; compoundDrawablePadding is in
     * pixels.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(TextView(context).apply {
            text = context.getString(label)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = 8
        })
        addView(valueView)
    }

    /**
     * Only the value view, bundle and formatter reach bind; oa and glideRequests are not passed
     * on.
     */
    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, dataCollectorBundle: DataCollectorBundle) {
        bind?.invoke(valueView, dataCollectorBundle, formatter)
    }
}
