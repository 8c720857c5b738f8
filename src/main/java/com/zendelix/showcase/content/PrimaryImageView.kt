/*
 * Shows an object's main image with an optional overlay icon and a photo credit built from the
 * image's author and source. loadPreview sets the overlay, looks up the primary image among the
 * given images for the credit, and then loads the picture through loadFull when requests and an id
 * are given. showCopyright, set before loading, decides whether the credit is shown.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.DangerImageLoader

/**
 * The main image of an object with its photo credit and an optional overlay icon.
 */
open class PrimaryImageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val image: ImageView
    /**
     * The credit view is typed nullable, and every use goes through a safe call.
     */
    val textAuthor: TextView?
    private val overlay: ImageView

    /** Whether the photo credit is shown. */
    var showCopyright = true

    protected val placeholder: Drawable = ColorDrawable(ContextCompat.getColor(context, R.color.oa_gray_background))
    /**
     * The error case shows the same gray drawable as the loading placeholder.
     */
    protected val errorPlaceholder: Drawable = placeholder

    init {
        inflate(context, R.layout.view_primary_image, this)
        image = findViewById(R.id.image)
        textAuthor = findViewById(R.id.primary_image_author)
        overlay = findViewById(R.id.image_overlay)
    }

    fun primaryView(): View = image

    open fun loadPreview(
        glideRequests: GlideRequests?,
        transitionName: String?,
        lastModifiedAt: String?,
        ooiId: String?,
        primaryImageId: String?,
        images: List<Image>?,
        @DrawableRes overlayIconResId: Int = 0,
    ) {
        // The view makes itself visible on each load.
        visibility = View.VISIBLE
        // An overlay icon of 0 hides the overlay; any other value shows that drawable.
        overlay.visibility = if (overlayIconResId != 0) View.VISIBLE else View.GONE
        if (overlayIconResId != 0) {
            overlay.setImageResource(overlayIconResId)
        }
        // The credit comes only from the image whose id equals primaryImageId; with no match or no
        // images it is left as it is.
        images?.firstOrNull { it.id == primaryImageId }?.let { showCredit(it) }
        // Without requests or an image id, only the overlay and credit are set, and nothing is
        // loaded.
        if (glideRequests != null && primaryImageId != null) {
            loadFull(glideRequests, transitionName, lastModifiedAt, ooiId, primaryImageId)
        }
    }

    open fun loadFull(glideRequests: GlideRequests, transitionName: String?, lastModifiedAt: String?, ooiId: String?, primaryImageId: String?) {
        // The transition name is set before loading so a shared-element transition can find the
        // image view.
        ViewCompat.setTransitionName(image, transitionName)
        DangerImageLoader.load(context, glideRequests, lastModifiedAt, ooiId, primaryImageId)
            .placeholder(placeholder)
            .error(errorPlaceholder)
            .into(image)
    }

    private fun showCredit(primary: Image) {
        val authors = getCopyrightAuthors(primary)
        // For example, an author "Anna" and an empty source name give the credit "Anna"; with no
        // names nothing is set.
        if (showCopyright && authors.isNotEmpty()) {
            textAuthor?.text = PlaceholderFormatter.from(context, R.string.photo_credit).valueParam(TextUtils.join(", ", authors)).format()
            textAuthor?.visibility = View.VISIBLE
        }
    }

    /** The author and source an image must be credited with. */
    fun getCopyrightAuthors(image: Image): List<String> =
        listOfNotNull(image.meta?.author?.name, image.meta?.source?.name).filter { it.isNotEmpty() }
}
