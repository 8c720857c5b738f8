/*
 * Builds a bottom sheet legend that explains avalanche danger levels, slope expositions and the
 * notes of a table. onCreateView inflates the layout through LayoutHolder and keeps the root and
 * two LinearLayout containers in fields. onViewCreated then fills those containers, so the lookups
 * must happen first. If a lookup returns null, the matching addView calls do nothing. Level rows
 * go into levelsContainer, while annotation and info paragraphs go into contentContainer through
 * addTextView, in the order they are added.
 */
package com.zendelix.showcase.content.verbose.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.content.verbose.views.AvalancheLevelView
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment
import com.zendelix.showcase.framework.views.ExpositionView

class AvalancheLegendBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {

    /**
     * Root view kept so onViewCreated can find the exposition view; it is set only in
     * onCreateView.
     */
    private var layout: View? = null
    /**
     * Receives every paragraph that addTextView appends.
     */
    private var contentContainer: LinearLayout? = null
    private var levelsContainer: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The same containerView is cached and returned, so it is the view that onViewCreated
        // later receives.
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_avalanche_legend_module, inflater, container)
        layout = layoutHolder.containerView
        // If containerView is null, both lookups are skipped and both containers stay null.
        layout?.let {
            contentContainer = it.findViewById(R.id.avalanche_legend_content_container)
            levelsContainer = it.findViewById(R.id.avalanche_legend_levels_container)
        }
        return layoutHolder.containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Levels
        for (level in 1..6) {
            // The inclusive range yields six rows. Rows 1 to 5 each get the five text resources of
            // their own level with details hidden, and row 6 gets only a title.
            val levelView = AvalancheLevelView(context)
            levelView.setLevel(level)

            // The branch is picked by the loop value, so for example level 3 takes every resource
            // ending in _3.
            when (level) {
                1 -> {
                    levelView.setTexts(
                        R.string.avalanche_dangerLevel_1,
                        R.string.avalanche_snowpackStability_1,
                        R.string.avalanche_triggeringProbability_1,
                        R.string.avalanche_consequencesForPersons_1,
                        R.string.avalanche_frequencyAndFatalities_1,
                    )
                    levelView.setDetailsVisible(false)
                }
                2 -> {
                    levelView.setTexts(
                        R.string.avalanche_dangerLevel_2,
                        R.string.avalanche_snowpackStability_2,
                        R.string.avalanche_triggeringProbability_2,
                        R.string.avalanche_consequencesForPersons_2,
                        R.string.avalanche_frequencyAndFatalities_2,
                    )
                    levelView.setDetailsVisible(false)
                }
                3 -> {
                    levelView.setTexts(
                        R.string.avalanche_dangerLevel_3,
                        R.string.avalanche_snowpackStability_3,
                        R.string.avalanche_triggeringProbability_3,
                        R.string.avalanche_consequencesForPersons_3,
                        R.string.avalanche_frequencyAndFatalities_3,
                    )
                    levelView.setDetailsVisible(false)
                }
                4 -> {
                    levelView.setTexts(
                        R.string.avalanche_dangerLevel_4,
                        R.string.avalanche_snowpackStability_4,
                        R.string.avalanche_triggeringProbability_4,
                        R.string.avalanche_consequencesForPersons_4,
                        R.string.avalanche_frequencyAndFatalities_4,
                    )
                    levelView.setDetailsVisible(false)
                }
                5 -> {
                    levelView.setTexts(
                        R.string.avalanche_dangerLevel_5,
                        R.string.avalanche_snowpackStability_5,
                        R.string.avalanche_triggeringProbability_5,
                        R.string.avalanche_consequencesForPersons_5,
                        R.string.avalanche_frequencyAndFatalities_5,
                    )
                    levelView.setDetailsVisible(false)
                }
                6 -> {
                    // This title comes from the com.zendelix.skyline resources, and setTexts and
                    // setDetailsVisible are not called, so this row keeps whatever details state
                    // AvalancheLevelView starts with.
                    levelView.setTitle(com.zendelix.skyline.R.string.unknown, true)
                }
            }

            // addView appends, so level 1 sits at the top and the unknown row is last.
            levelsContainer?.addView(levelView)
        }

        // Expositions
        layout?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)?.showExpositions(
            listOf(
                Exposition.NORTH,
                Exposition.NORTH_WEST,
                Exposition.NORTH_EAST,
                Exposition.EAST,
                Exposition.SOUTH_EAST,
            ),
            true
        )

        // Table
        addTextView(R.string.avalanche_legend_table_annotation_1)
        addTextView(R.string.avalanche_legend_table_annotation_2)

        // These info paragraphs land below the two annotations, because contentContainer shows its
        // children in call order.
        addTextView(R.string.avalanche_legend_table_info_1)
        addTextView(R.string.avalanche_legend_table_info_2)
        addTextView(R.string.avalanche_legend_table_info_3)
        addTextView(R.string.avalanche_legend_table_info_4)
        addTextView(R.string.avalanche_legend_table_info_5)
    }

    /**
     * Creates a TextView, resolves the string resource through the fragment's resources and passes
     * it to TextViewUtils. It pads the view 16dp at start and end and 22dp at the bottom. Top
     * padding is zero, so consecutive paragraphs are spaced only by their bottom padding.
     */
    private fun addTextView(@StringRes stringRes: Int) {
        val textView = TextView(context)
        TextViewUtils.setText(textView, context?.resources?.getString(stringRes))
        val paddingStart: Int = DisplayUtils.dpToPx(requireContext(), 16f)
        val paddingEnd: Int = DisplayUtils.dpToPx(requireContext(), 16f)
        val paddingBottom: Int = DisplayUtils.dpToPx(requireContext(), 22f)
        // setPadding takes left, top, right and bottom. Because start and end are both 16dp, the
        // result is the same in either layout direction.
        textView.setPadding(paddingStart, 0, paddingEnd, paddingBottom)
        contentContainer?.addView(textView)
    }

    companion object {

        /**
         * Only the title resource is passed, under the same "module_title_id" key the module
         * factories use. Unlike those factories, this one sets no enter transition.
         */
        @JvmStatic
        fun newInstance(): AvalancheLegendBottomSheetDialogFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.legend)
            val module = AvalancheLegendBottomSheetDialogFragment()
            module.arguments = args
            return module
        }

    }

}
