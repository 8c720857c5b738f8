package com.zendelix.showcase.content.snippet.views

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ChipView

/**
 * Show category and region values in the "snippet" section.
 */
class CategoryAndRegionSnippetContent(contentView: ConstraintLayout) :
    SnippetContent(contentView) {

    /**
     * Main image for the object
     */
    private val image: ImageView? = contentView.findViewById(com.zendelix.skyline.R.id.image)

    /**
     * Overlay which draws a "play" button for videos, a list symbol for
     * baskets, etc.
     */
    private val imageOverlay: ImageView? = contentView.findViewById(R.id.image_overlay)

    /**
     * The object's category, or, if it's an image object,
     * additional meta information.
     */
    private val textCategory: TextView? = contentView.findViewById(R.id.text_category)

    /**
     * Text separator between category and region
     */
    private val textSeparator: TextView? = contentView.findViewById(R.id.text_separator)

    /**
     * The object's region
     */
    private val textRegion: TextView? = contentView.findViewById(R.id.text_region)

    /**
     * Chip shown for guide objects whose category has an icon.
     *
     * @see [handle]
     */
    private val chipView: ChipView? = contentView.findViewById(R.id.snippet_chip_view)


    /**
     * Category and region are bound first. The background and overlay are then reset to defaults
     * so that only a type handler can change them.
     */
    override fun apply(oax: OAX, glideRequests: GlideRequests, formatter: Formatter, snippet: OoiSnippet) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)
        setCategoryAndRegion(textCategory, textSeparator, textRegion, snippet)

        // Gray is the default background; the basket handler replaces it with the basket's own
        // color.
        image?.setBackgroundColor(
            ContextCompat.getColor(
                oax.context,
                R.color.oa_gray_background
            )
        )

        // Set the image icons
        imageOverlay?.visibility = View.GONE
        // This must run after the defaults above, because handlers such as the basket and video
        // ones override the background and overlay.
        dispatchSnippet(snippet)
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The overlay is made visible here because apply hid it before dispatching.
        image?.setBackgroundColor(ColorParser.parseColor(basketSnippet.backgroundColor))
        imageOverlay?.apply {
            setImageResource(R.drawable.ic_list_48dp)
            visibility = View.VISIBLE
        }
    }

    // We override the image handling and instead add some meta data information to the category text view
    override fun handle(imageSnippet: ImageSnippet?) {
        // The play overlay appears only when the image has a YouTube id. Otherwise it stays hidden
        // as apply left it.
        imageOverlay?.takeIf {
            imageSnippet?.videoInfo?.youtubeId != null
        }?.apply {
            setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
            visibility = View.VISIBLE
        }

        // Missing parts are dropped. For example, an author "A" and source "B" with no license
        // give "A, B".
        val photoCredit = listOf(
            imageSnippet?.meta?.author?.name,
            imageSnippet?.meta?.license?.short,
            imageSnippet?.meta?.source?.name
        ).filterNotNull()

        // When no credit part exists, the category text keeps what bindCategoryAndRegion set.
        if (photoCredit.isNotEmpty()) {
            val result = TextUtils.join(", ", photoCredit)
            val phf = PlaceholderFormatter.from(context, R.string.photo_credit)
            TextViewUtils.setText(textCategory, phf.valueParam(result).format())
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        // Without a guide category or its icon, the chip is left untouched.
        val categoryIcon = guideSnippet.guideCategory ?: return
        categoryIcon.icon ?: return

        chipView?.apply {
            visibility = View.VISIBLE
            // The chip shows the guide title through setText, so its own title view is hidden.
            mTitle.visibility = View.GONE
            setColor(ColorParser.parseColor(categoryIcon.icon.color))
            setText(guideSnippet.title)
            // The icon loads asynchronously and is set at 24dp, converted to pixels, only once the
            // drawable is ready.
            OAGlide.with(context).load(categoryIcon.icon.url)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        chipView?.setIcon(resource, DisplayUtils.dpToPx(context, 24f))
                    }
                })
        }
    }
}
