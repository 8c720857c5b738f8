/*
 * newInstance packs a show-text flag, title, HTML text, image ids and a cap into the arguments,
 * and onCreateView reads them back. When there are no ids, or the cap is 0, the slider row is
 * hidden. Otherwise the slider loads the capped images and starts at the first one. Image taps go
 * to the bound ItemListener, and handleImageClick lets a host module answer such a tap by opening
 * ImageAtIndexFactory.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils

/**
 * A title and an HTML text above a swipeable row of images (at most [newInstance]'s maxImages).
 */
class ImageSliderFragment : BaseFragment() {

    /**
     * This callback receives the capped list shown in the slider and the tapped image from it.
     */
    interface ItemListener {
        fun onItemClick(fragment: ImageSliderFragment, images: List<Image>, image: Image)
    }

    /**
     * While this is null, image taps do nothing, because the click lambda uses a safe call.
     */
    @BaseFragment.FragmentBinding
    private var listener: ItemListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_image_slider, inflater, container)
        val args = requireArguments()
        // When the flag is missing, the text is shown.
        val showText = args.getBoolean(ARG_SHOW_TEXT, true)
        // takeIf turns the title into null when showText is false, so the text view receives null
        // either way it is missing.
        TextViewUtils.setTextOrHide(holder.findView<TextView>(R.id.image_slider_title), args.getString(ARG_TITLE)?.takeIf { showText })
        TextViewUtils.setTextOrHide(
            holder.findView<TextView>(R.id.image_slider_text),
            args.getString(ARG_HTML)?.takeIf { showText }?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) },
        )
        // A missing list becomes an empty one, which ends in the hidden-slider branch.
        val ids = args.getStringArrayList(ARG_IMAGE_IDS).orEmpty()
        // -1, the default, means no cap; 5 ids with a value of 3 keep the first three. 0 leaves no
        // images and hides the slider.
        val maxImages = args.getInt(ARG_MAX_IMAGES, -1)
        val images = (if (maxImages >= 0) ids.take(maxImages) else ids).map { Image.builder().id(it).build() }
        val slider = holder.findView<ViewPagerPrimaryImageView>(R.id.view_pager_primary_image_view)
        if (images.isEmpty()) {
            slider.visibility = View.GONE
        } else {
            slider.loadPreview(OAGlide.with(this), null, null, null, images.first().id, images)
            // The listener gets the capped list, so the position of the tapped image matches what
            // the slider shows.
            slider.itemClickListener = { image -> listener?.onItemClick(this, images, image) }
        }
        return holder.containerView
    }

    companion object {
        private const val ARG_SHOW_TEXT = "show_text"
        private const val ARG_TITLE = "title"
        private const val ARG_HTML = "html_text"
        private const val ARG_IMAGE_IDS = "image_ids"
        private const val ARG_MAX_IMAGES = "max_images"

        @JvmStatic
        @JvmOverloads
        fun newInstance(showText: Boolean, title: String?, htmlText: String?, images: List<Image>?, maxImages: Int = -1) =
            ImageSliderFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SHOW_TEXT, showText)
                    putString(ARG_TITLE, title)
                    putString(ARG_HTML, htmlText)
                    // A null image list is stored as an empty id list.
                    putStringArrayList(ARG_IMAGE_IDS, ArrayList(images.orEmpty().map { it.id }))
                    putInt(ARG_MAX_IMAGES, maxImages)
                }
            }

        /** Opens the image viewer at the clicked image. */
        @JvmStatic
        fun handleImageClick(module: ModuleFragment, fragment: ImageSliderFragment, images: List<Image>, image: Image) {
            // indexOf returns -1 when the image is not in the list, and coerceAtLeast(0) then
            // opens the viewer at the first image.
            module.fragmentNavigator.navigateTo(ImageAtIndexFactory.create(images, images.indexOf(image).coerceAtLeast(0)), null)
        }
    }
}
