/*
 * Extends the primary image view with a pager that shows every image of an item, one per page.
 * loadPreview takes the image list (reversed for right-to-left layouts), installs a fresh
 * ImageSliderPageAdapter and jumps to either a restored page index or the primary image. Selecting
 * a page then updates the credit text, moves the shared-element transition name onto the preview
 * image and loads that page's full image. The current page survives recreation through SavedState
 * and is held until the next loadPreview.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.DangerImageLoader
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.Transitions

open class ViewPagerPrimaryImageView(context: Context, attrs: AttributeSet) : PrimaryImageView(context, attrs) {

    /**
     * The [GlideRequests] object to use.
     *
     * @see loadFull
     */
    protected var glideRequests: GlideRequests? = null

    /**
     * Clicklistener for page clicks.
     *
     * The param is the [Image] object for the clicked page.
     */
    var itemClickListener: ((Image) -> Unit)? = null

    /**
     * Read once from a boolean resource; when true the list is reversed, so page 0 shows the last
     * image.
     */
    private var isRightToLeft: Boolean = false
    private lateinit var viewPager: ViewPager

    /**
     * Page data in display order. While null, the adapter reports zero pages and clicks do
     * nothing.
     */
    private var images: List<Image>? = null
    private var lastModifiedAt: String? = null
    private var ooiId: String? = null
    /**
     * Restored page index; the next loadPreview uses it and clears it, so later calls fall back to
     * the primary image.
     */
    private var savedPagerIndex: Int? = null

    init {
        initViewPagerPrimaryImageView()
    }

    private fun initViewPagerPrimaryImageView() {
        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        viewPager = findViewById(R.id.primary_image_slider_view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // position indexes this.images directly, which is already in display order, so no
            // reversal is needed here.
            override fun onPageSelected(position: Int) {
                images?.let {
                    val image = it[position]
                    applyCopyrightText(image, this@ViewPagerPrimaryImageView.textAuthor)

                    // Before any loadPreview or loadFull has supplied requests, a page change only
                    // updates the credit text.
                    glideRequests?.let { glideRequests ->
                        val transitionName = Transitions.createTransitionName(lastModifiedAt, image.id)

                        // Give the preview image the transition name of the selected page
                        ViewCompat.setTransitionName(this@ViewPagerPrimaryImageView.image, transitionName)

                        loadFull(glideRequests, transitionName, lastModifiedAt, ooiId, image.id)
                    }
                }
            }
        })

        // Clicks on the view outside a page report the image of the current page; getOrNull covers
        // an empty list.
        setOnClickListener {
            images?.getOrNull(viewPager.currentItem)?.let {
                itemClickListener?.invoke(it)
            }
        }
    }

    override fun loadPreview(
        glideRequests: GlideRequests?,
        transitionName: String?,
        lastModifiedAt: String?,
        ooiId: String?,
        primaryImageId: String?,
        images: List<Image>?,
        @DrawableRes overlayIconResId: Int
    ) {

        this.glideRequests = glideRequests

        when {
            // A null primary id hides the whole view and returns before super.loadPreview, so
            // nothing is loaded.
            primaryImageId == null -> {
                visibility = View.GONE
                return
            }
            images != null -> {
                this.images = if (isRightToLeft) images.reversed() else images

                // The old adapter is notified before it is replaced by a new one.
                @Suppress("DEPRECATION") viewPager.adapter?.notifyDataSetChanged()
                viewPager.visibility = View.VISIBLE
                viewPager.adapter = ImageSliderPageAdapter()

                // A restored index wins; otherwise the primary id is searched in the reordered
                // list, e.g. ids [a, b, c] in RTL become [c, b, a] and primary b gives 1.
                // indexOfFirst returns -1 rather than null when absent, so the range check below
                // decides.
                val index = savedPagerIndex ?: this.images?.indexOfFirst { it.id == primaryImageId } ?: 0
                savedPagerIndex = null

                // The reversed list has the same size, so these indices match it. An index of -1
                // or one outside the list leaves the pager on its current page.
                if (index in images.indices) {
                    viewPager.currentItem = index
                }
            }
        }

        // The superclass receives the list as passed in, not the reversed copy. A null list with a
        // non-null id also reaches this call, with the pager untouched.
        super.loadPreview(
            glideRequests, transitionName, lastModifiedAt, ooiId, primaryImageId, images, overlayIconResId
        )
    }

    override fun loadFull(
        glideRequests: GlideRequests, transitionName: String?, lastModifiedAt: String?, ooiId: String?,
        primaryImageId: String?
    ) {

        this.glideRequests = glideRequests

        when {
            // Unlike loadPreview, a null id only hides the view; there is no other work to skip.
            primaryImageId == null -> {
                visibility = View.GONE
            }
            else -> {
                super.loadFull(glideRequests, transitionName, lastModifiedAt, ooiId, primaryImageId)
            }
        }
    }

    /**
     * Authors are joined with ", " into the photo_credit string. The view becomes visible only
     * with at least one author and a true result from setTextIfPresent, otherwise INVISIBLE, which
     * keeps its layout space. With showCopyright off, the view is not touched.
     */
    fun applyCopyrightText(image: Image, textView: TextView?) {
        val authors = getCopyrightAuthors(image)

        if (showCopyright) {
            val authorsString = TextUtils.join(", ", authors)

            textView?.apply {
                visibility = if (authors.isNotEmpty() && TextViewUtils.setTextIfPresent(
                        textView, PlaceholderFormatter.from(this@ViewPagerPrimaryImageView.context, R.string.photo_credit)
                            .valueParam(authorsString)
                            .format()
                    )
                ) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        // Without a base state the page index is not saved.
        if (superState != null) {
            return SavedState(superState).apply {
                pagerIndex = viewPager.currentItem
            }
        }

        return superState
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Keep the restored pagerIndex for the next loadPreview()
        (state as SavedState).let {
            super.onRestoreInstanceState(it.superState)
            savedPagerIndex = it.pagerIndex
        }
    }

    /**
     * pagerIndex is written after the base state, and the parcel constructor must read it back in
     * the same order.
     */
    class SavedState : View.BaseSavedState {
        var pagerIndex: Int = 0

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            pagerIndex = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(pagerIndex)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState = SavedState(parcel)

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads the outer images and glideRequests each time a page is created, so pages follow the
     * current fields. Each page is inflated per position and removed again in destroyItem.
     */
    inner class ImageSliderPageAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)

            val pageRootView = inflater?.inflate(
                R.layout.view_ooi_image_slider_page, container, false
            ) as ViewGroup

            val imageView: ImageView = pageRootView.findViewById(R.id.ooi_image_slider_page_image)

            // With no images the page is added empty.
            images?.let { images ->
                val image = images[position]

                DangerImageLoader.load(context, glideRequests, lastModifiedAt, ooiId, image.id)
                    .placeholder(placeholder)
                    .error(errorPlaceholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)

                // A tap on a page image reports that page's own image.
                imageView.setOnClickListener {
                    itemClickListener?.invoke(image)
                }
            }

            container.addView(pageRootView)
            return pageRootView
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getCount(): Int {
            return images?.size ?: 0
        }

        /**
         * The key returned by instantiateItem is the page's root view itself.
         */
        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            return view == someObject
        }
    }

    companion object {
        /**
         * Returns the first image in list order with the IS_BACKGROUND relation; returns null for
         * a null list or when nothing matches.
         */
        @JvmStatic
        fun getBackgroundImage(images: List<Image>?): Image? {
            if (images != null) {
                for (image in images) {
                    if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
                        return image
                    }
                }
            }
            return null
        }
    }
}
