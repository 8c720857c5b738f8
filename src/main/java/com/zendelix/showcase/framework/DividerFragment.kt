/*
 * Builds a spacer view from a parcelled DividerConfiguration: a frame sized along one axis that
 * can hold a coloured line. newInstance stores the configuration in the arguments. onCreateView
 * returns null when the configuration is absent, otherwise sizes the frame by orientation. When
 * isLineVisible is set, it adds a child line of lineThickness, with margins along its length and
 * lineGravity for placement.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout

class DividerFragment : BaseFragment() {

    companion object {

        private const val KEY_DIVIDER_CONFIGURATION = "divider_configuration"

        @JvmStatic
        fun newInstance(dividerConfiguration: DividerConfiguration): DividerFragment {
            return DividerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_DIVIDER_CONFIGURATION, dividerConfiguration)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val arguments = arguments
        // Only an explicitly missing key returns here. A null bundle passes this check and is
        // caught by the null-safe read below.
        if (arguments?.containsKey(KEY_DIVIDER_CONFIGURATION) == false) {
            return null
        }

        val dividerConfiguration = arguments?.getParcelable<DividerConfiguration>(
            KEY_DIVIDER_CONFIGURATION
        ) ?: return null

        return FrameLayout(requireContext()).apply {
            // For VERTICAL the divider is a column: size is its width and it fills the parent's
            // height. Otherwise size is its height, so size 16 with horizontal orientation gives a
            // full-width strip 16 px tall.
            layoutParams = if (dividerConfiguration.orientation == LinearLayout.VERTICAL) {
                ViewGroup.LayoutParams(dividerConfiguration.size, MATCH_PARENT)
            } else {
                ViewGroup.LayoutParams(MATCH_PARENT, dividerConfiguration.size)
            }
            if (dividerConfiguration.isLineVisible) {
                addView(
                    View(context).apply {
                        setBackgroundColor(dividerConfiguration.lineColor)
                    },
                    FrameLayout.LayoutParams(
                        if (dividerConfiguration.orientation == LinearLayout.VERTICAL) dividerConfiguration.lineThickness else MATCH_PARENT,
                        if (dividerConfiguration.orientation == LinearLayout.VERTICAL) MATCH_PARENT else dividerConfiguration.lineThickness,
                    ).apply {
                        // Margins shorten the line at both ends of its length only. A lineMargin
                        // of 0 or less leaves the margins unset.
                        if (dividerConfiguration.orientation == LinearLayout.VERTICAL) {
                            if (dividerConfiguration.lineMargin > 0) {
                                topMargin = dividerConfiguration.lineMargin
                                bottomMargin = dividerConfiguration.lineMargin
                            }
                        } else {
                            if (dividerConfiguration.lineMargin > 0) {
                                leftMargin = dividerConfiguration.lineMargin
                                rightMargin = dividerConfiguration.lineMargin
                            }
                        }
                        // Gravity places the line across the frame when lineThickness is smaller
                        // than size.
                        gravity = dividerConfiguration.lineGravity
                    }
                )

            }
        }
    }
}
