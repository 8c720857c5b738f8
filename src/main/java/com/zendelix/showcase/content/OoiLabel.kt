/*
 * Builds display labels from tags, difficulty data, tour snippets and skiing techniques, and draws
 * them into PropertyView instances. Each label holds either a string resource id or raw text, plus
 * optional background and border color resource ids, where 0 means unset. The companion factories
 * fill these fields, and applyToPropertyView turns them into concrete text and colors when a view
 * is filled. Both view methods do nothing when the label has no text.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

class OoiLabel {

    /**
     * Only the tag's title is copied, so every resource id stays 0 and the colors are picked later
     * in applyToPropertyView.
     */
    constructor(property: Tag) {
        text = property.title
    }

    var text: String? = null

    @StringRes
    var textResId: Int = 0

    @ColorRes
    var backgroundColorResId: Int = 0

    @ColorRes
    var borderColorResId: Int = 0

    /**
     * A label outside EASY, MODERATE and DIFFICULT, such as UNKNOWN, leaves both text and
     * background unset, so hasText is false and createLabelView returns null.
     */
    private constructor(label: DifficultyLabel) {
        textResId = when (label) {
            DifficultyLabel.EASY -> R.string.difficulty_easy
            DifficultyLabel.MODERATE -> R.string.difficulty_medium
            DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
            else -> 0
        }

        applyDifficultyColor(label)
    }

    /**
     * A resource id of 0 counts as no text.
     */
    fun hasText(): Boolean = textResId > 0 || !text.isNullOrEmpty()

    fun createLabelView(context: Context, useSmallLayout: Boolean = false): View? {
        return if (hasText()) {
            val propertyView = PropertyView(context)
            applyToPropertyView(context, propertyView, useSmallLayout)
            propertyView
        } else {
            null
        }
    }

    fun applyToPropertyView(context: Context, propertyView: PropertyView?, useSmallLayout: Boolean = false): Boolean {
        return if (hasText() && propertyView != null) {
            // A text resource wins over raw text, so labels built with fromText always show their
            // title.
            val text = if (textResId > 0) context.resources.getString(textResId) else text ?: ""
            var backgroundColor = backgroundColorResId
            // The text color is chosen before the background gets its default: an unset or white
            // background gives black text, and any other gives white text, for example white text
            // on the easy difficulty color.
            val textColor: Int = if (backgroundColor <= 0 || backgroundColor == R.color.oa_white) {
                R.color.oa_black
            } else {
                R.color.oa_white
            }
            // An unset background falls back to the gray divider only after the text color was
            // fixed, so a plain tag label shows black text on gray with a gray border.
            if (backgroundColor <= 0) backgroundColor = R.color.oa_gray_divider

            // The border follows the background, including the gray default, unless a border was
            // set, as fromDifficulty does with black.
            val borderColor = if (borderColorResId > 0) borderColorResId else backgroundColor

            propertyView.updateWithAdditionalPadding(
                text,
                ContextCompat.getColor(context, backgroundColor),
                ContextCompat.getColor(context, textColor),
                useSmallLayout,
                0,
                ContextCompat.getColor(context, borderColor)
            )
            // Returns true only when the view was updated, and false for a null view or a label
            // without text.
            true
        } else {
            false
        }
    }

    /**
     * Applies the background color according to the difficulty.
     *
     * @param label Difficulty of our tour, may be UNKNOWN.
     */
    private fun applyDifficultyColor(label: DifficultyLabel) {
        backgroundColorResId = when (label) {
            DifficultyLabel.EASY -> R.color.oa_difficulty_easy
            DifficultyLabel.MODERATE -> R.color.oa_difficulty_moderate
            DifficultyLabel.DIFFICULT -> R.color.oa_difficulty_difficult
            else -> 0
        }

        // The background color also functions as the border color.
    }

    companion object {

        @JvmStatic
        fun fromText(text: String): OoiLabel {
            return OoiLabel(Tag.builder().title(text).build())
        }

        @JvmStatic
        fun fromDifficulty(difficulty: Difficulty): OoiLabel? {
            // Only difficulties outside the default scale become labels, with black text on white
            // and a black border; default-scale entries return null and fromDifficulties drops
            // them.
            return if (difficulty.type != "defaultDifficultyScale") {
                // No difficulty scale needs text label.
                val label = fromText(difficulty.value)
                label.backgroundColorResId = R.color.oa_white
                label.borderColorResId = R.color.oa_black
                label
            } else {
                null
            }
        }

        @JvmStatic
        fun fromProperties(properties: List<Tag>): List<OoiLabel> {
            val labels = arrayListOf<OoiLabel>()
            for (property in properties) {
                labels.add(OoiLabel(property))
            }
            return labels
        }

        @JvmStatic
        fun fromDifficulty(tourSnippet: TourSnippet): OoiLabel {
            // Missing rating info maps to UNKNOWN, which yields a label without text.
            val label = if (tourSnippet.ratingInfo != null) tourSnippet.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN
            return OoiLabel(label)
        }

        @JvmStatic
        fun fromDifficulties(tour: Tour): List<OoiLabel> {
            // A null difficulties list gives an empty list.
            return tour.difficulties?.mapNotNull { fromDifficulty(it) } ?: emptyList()
        }

        @JvmStatic
        fun fromCrossCountrySkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<OoiLabel> {
            // Each technique's string is resolved now with the given context, so these labels
            // carry raw text rather than a resource id, in the set's iteration order.
            return skiingTechniques
                    .map {
                        when (it) {
                            SkiingTechnique.CLASSIC -> R.string.classic
                            SkiingTechnique.SKATING -> R.string.skating
                            // Unknown label is used as default.
                            else -> com.zendelix.skyline.R.string.unknown
                        }
                    }
                    .map {
                        fromText(context.getString(it))
                    }
        }
    }
}
