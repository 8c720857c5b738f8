/*
 * create turns the images into SnippetListFragment arguments, in grid mode and with its action
 * menus cleared. onCreateView passes those same arguments on unchanged to build the child list it
 * hosts. Taps reach this fragment through ItemInfoListener and go on to the app's shared snippet
 * click handling.
 */
package com.zendelix.showcase.content.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.SnippetLayouts
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils

/**
 * All images of an object as a grid; a tap opens the image viewer at that image.
 */
class ImageGalleryFactory : ModuleFragment(), SnippetListFragment.ItemInfoListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        // The loading view stays hidden, because the list is placed straight away.
        holder.findView<View>(R.id.loading_state).visibility = View.GONE
        // The child is added only when the container is empty. After recreation the fragment
        // manager restores the child, and replacing it again would swap in a new instance.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SnippetListFragment.newInstance(requireArguments()).build())
                .commit()
        }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    /**
     * A tapped grid item goes to the app-wide snippet navigation, with the child list as its
     * origin.
     */
    override fun onItemInfo(fragment: SnippetListFragment, item: OoiSnippet) {
        AppNavigationUtils.handleOoiSnippetClick(fragment, item)
    }

    companion object {
        @JvmStatic
        fun create(images: List<Image>): ImageGalleryFactory = ImageGalleryFactory().apply {
            // The grid's whole configuration lives in these arguments, which onCreateView passes
            // unchanged to SnippetListFragment.newInstance.
            arguments = SnippetListFragment.newInstance().setImages(images).setMode(SnippetLayouts.MODE_GRID).clearActionMenus().toBundle()
        }
    }
}
