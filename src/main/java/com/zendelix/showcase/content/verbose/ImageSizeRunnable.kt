/*
 * ImageSizeLayoutListener posts this after layout, with the same view as both view and imageView.
 * run measures view's width and asks Glide for the image scaled to keep its aspect ratio at that
 * width.
 */
package com.zendelix.showcase.content.verbose

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet

/**
 * Loads the knowledge page's image once the view is measured, at the view's width.
 */
class ImageSizeRunnable(
    private val view: View,
    private val imageView: ImageView,
    private val fragment: Fragment,
    private val knowledgePage: KnowledgePageSnippet,
) : Runnable {

    override fun run() {
        // A knowledge page without a primary image loads nothing.
        val imageId = knowledgePage.primaryImage?.id ?: return
        // The load is skipped once the fragment is no longer added, since Glide is tied to it, or
        // while the view has no width yet.
        if (!fragment.isAdded || view.width <= 0) return
        OAGlide.with(fragment).load(OAImage.builder(imageId).maintainAspectWidth(view.width).build()).into(imageView)
    }
}
