/*
 * Reads the image ids, start index and title that create stored in the arguments, then inflates
 * the layout and sets up the toolbar. It hands the pager one bare Image per id, with the id at the
 * index shown first. The pager receives the whole id list, so the user can swipe back to images
 * before the start index.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.framework.ModuleFragment

/**
 * Shows images one at a time, swiped sideways, starting with the one at the given index.
 */
class ImageAtIndexFactory : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_image_at_index, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        // A missing list becomes an empty one, so the map below yields no images instead of
        // failing.
        val ids = requireArguments().getStringArrayList(ARG_IMAGE_IDS).orEmpty()
        val index = requireArguments().getInt(ARG_INDEX, 0)
        // An out-of-range index, such as 5 with 3 ids, makes getOrNull return null, so the first
        // id is shown. With no ids at all, the start id is null.
        holder.findView<ViewPagerPrimaryImageView>(R.id.view_pager_primary_image_view).loadPreview(
            OAGlide.with(this), null, null, null, ids.getOrNull(index) ?: ids.firstOrNull(), ids.map { Image.builder().id(it).build() },
        )
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    companion object {
        private const val ARG_IMAGE_IDS = "image_ids"
        private const val ARG_INDEX = "image_index"

        @JvmStatic
        @JvmOverloads
        fun create(images: List<ImageSnippet>, index: Int = 0): ImageAtIndexFactory = ImageAtIndexFactory().apply {
            arguments = Bundle().apply {
                // Only the ids travel in the Bundle; onCreateView rebuilds bare Image objects from
                // them.
                putStringArrayList(ARG_IMAGE_IDS, ArrayList(images.map { it.id }))
                putInt(ARG_INDEX, index)
                // This is the title of the image at index, or an empty string when the index is
                // outside the list.
                putString("module_title", images.getOrNull(index)?.title.orEmpty())
            }
        }
    }
}
