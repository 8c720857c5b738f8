/*
 * Builds an image view for a tag's icon, or returns null when there is no icon URL to load.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.ImageView

import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag

object ViewFactory {

	@JvmStatic
	fun createSealsImage(context: Context, seal: Tag?): ImageView? {
		// A null tag, a null URL and an empty URL all give null, so callers must handle a missing
		// view.
		if (seal != null && seal.iconUrl.isNullOrEmpty().not()) {
			val url = seal.iconUrl
			val imageView = ImageView(context).apply {
				scaleType = ImageView.ScaleType.CENTER_INSIDE
				adjustViewBounds = true
				// With `adjustViewBounds`, these size limits shrink the icon to fit the dimension
				// while keeping its aspect ratio.
				maxHeight = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
				maxWidth = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
			}
			OAGlide.with(context)
				.load(url)
				.into(imageView)
			return imageView
		} else {
			return null
		}
	}

}
