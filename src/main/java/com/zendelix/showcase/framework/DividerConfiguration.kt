/*
 * Describes a divider as plain values that can pass through a Parcel: orientation, spacer size,
 * line visibility, colour, thickness, end margin and gravity. The Builder takes margins and indent
 * in dp and converts them to pixels once, in build. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R

/** How a [DividerFragment] draws: a spacer of [size] px with an optional line across it. */
class DividerConfiguration(
    val orientation: Int,
    val size: Int,
    val isLineVisible: Boolean,
    val lineColor: Int,
    val lineThickness: Int,
    val lineMargin: Int,
    val lineGravity: Int,
) : Parcelable {

    /** Margins and indent in dp; a horizontal line unless [setOrientation] says otherwise. */
    class Builder {
        /**
         * The defaults are horizontal, no margins or indent, full width, and the line shown.
         */
        private var orientation = LinearLayout.HORIZONTAL
        private var topMargin = 0
        private var bottomMargin = 0
        private var indent = 0
        private var fullWidth = true
        private var lineVisible = true

        fun setOrientation(orientation: Int) = apply { this.orientation = orientation }
        fun setTopMargin(dp: Int) = apply { topMargin = dp }
        fun setBottomMargin(dp: Int) = apply { bottomMargin = dp }
        fun setIndent(dp: Int) = apply { indent = dp }
        fun setFullWidth(fullWidth: Boolean) = apply { this.fullWidth = fullWidth }
        fun setLineVisible(visible: Boolean) = apply { lineVisible = visible }

        /** A line not of full width keeps the content padding (16 dp) plus the indent at its ends. */
        fun build(context: Context): DividerConfiguration {
            // The size is the top margin plus the bottom margin plus the 1 dp line. For example,
            // margins of 8 and 8 dp at density 2 give 32 + 2 = 34 px. With an indent of 4, a line
            // that is not full width gets 20 dp at its ends.
            val thickness = DisplayUtils.dpToPx(context, 1f)
            return DividerConfiguration(
                orientation,
                DisplayUtils.dpToPx(context, (topMargin + bottomMargin).toFloat()) + thickness,
                lineVisible,
                ContextCompat.getColor(context, R.color.oa_gray_e7),
                thickness,
                DisplayUtils.dpToPx(context, (if (fullWidth) indent else 16 + indent).toFloat()),
                Gravity.CENTER,
            )
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes seven ints in constructor order, with the boolean as 1 or 0. createFromParcel
        // reads them back in exactly this order, so a new field must be added at the same place in
        // both.
        intArrayOf(orientation, size, if (isLineVisible) 1 else 0, lineColor, lineThickness, lineMargin, lineGravity)
            .forEach(dest::writeInt)
    }

    override fun describeContents() = 0

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmField
        val CREATOR = object : Parcelable.Creator<DividerConfiguration> {
            override fun createFromParcel(source: Parcel) = DividerConfiguration(
                source.readInt(), source.readInt(), source.readInt() == 1, source.readInt(),
                source.readInt(), source.readInt(), source.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<DividerConfiguration>(size)
        }
    }
}
