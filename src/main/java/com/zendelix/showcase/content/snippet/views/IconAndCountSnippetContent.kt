/*
 * Shows a large category icon on a snippet card and, for baskets, how many items they hold. apply
 * binds the base card first and then loads the icon. The basket handler writes the count both as
 * visible text and as a content description that uses plural forms.
 */
package com.zendelix.showcase.content.snippet.views

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.formatter.Formatter
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class IconAndCountSnippetContent(contentView: ConstraintLayout) : SnippetCardView(contentView) {

    private val image: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
    private val countTextView: TextView? = contentView.findViewById(R.id.snippet_count)

    override fun apply(oax: OAX, glideRequests: GlideRequests, formatter: Formatter, snippet: OoiSnippet) {
        super.apply(oax, glideRequests, formatter, snippet)

        image?.apply {
            // With no category or no icon, return@apply leaves only this block, so the image is
            // neither loaded nor tinted here.
            val icon = snippet.category?.icon ?: return@apply
            glideRequests.load(
                OAImage.builder(icon.id).build(),
            ).priority(Priority.LOW).into(this)
            // The tint is set at once rather than when the load finishes, and it makes the loaded
            // icon draw in black.
            setColorFilter(ContextCompat.getColor(context, R.color.oa_black))
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        countTextView?.apply {
            // A basket with 3 items shows "3", and an empty basket shows "0".
            text = basketSnippet.items.size.toString()
        }

        countTextView?.apply {
            // The same count selects the plural form read by screen readers, so one item and
            // several items are read differently.
            contentDescription = PlaceholderFormatter.from(
                context,
                R.plurals.entry_quantity,
                basketSnippet.items.size,
            ).format()
        }
    }
}
