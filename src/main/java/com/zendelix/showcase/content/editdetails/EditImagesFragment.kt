/*
 * Shows a horizontal strip of image tiles with a leading camera tile, and turns taps into dialogs
 * whose choices launch the camera or gallery or go to the host through Listener. Picks from the
 * gallery are first copied by CopyFileDialogFragment and reach onNewImage through onCopyResult,
 * while camera shots reach it directly from onActivityResult. The camera target Uri is stored in
 * imageUri before launch and, like the image list held by the adapter, saved in
 * onSaveInstanceState. The adapter must exist before setImages is called, so onCreate creates it
 * before anything else uses it.
 */
package com.zendelix.showcase.content.editdetails

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.LastKnownLocations
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.CopyFileDialogFragment
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.community.image.ImageIntent
import com.zendelix.showcase.content.gallery.DangerImageLoader
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils

class EditImagesFragment : BaseFragment(), Transitions.SharedElementsHolder,
    AlertDialogFragment.Listener, CopyFileDialogFragment.Listener {

    /**
     * Callbacks to the host, which must supply it through the fragment binding; onNewImage gets a
     * last known location for camera shots but null for copied gallery files.
     */
    interface Listener {
        fun onSeeAllClicked(fragment: EditImagesFragment)
        fun onNewImage(fragment: EditImagesFragment, uri: Uri, location: Location?)
        fun onImageAction(fragment: EditImagesFragment, imageId: String, action: ImageAction)
    }

    /**
     * The order matches the item positions 0 to 3 of the update dialog built in bindImage and
     * decoded in onClick.
     */
    enum class ImageAction {
        VIEW, SET_PRIMARY, EDIT, REMOVE
    }

    /**
     * Null until onCreateView runs, so every use goes through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: ImageRecyclerViewAdapter
    private var textEmptyHint: TextView? = null

    /**
     * The file Uri the camera app writes into; it is kept in state so that the result can still be
     * matched after the fragment is recreated while the camera is open.
     */
    private var imageUri: Uri? = null

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always sets arguments, so this fails only when the fragment is created some
        // other way.
        arguments
            ?: throw IllegalArgumentException("Can not be started without images parameter")
        // It is created before the state is restored, because setImages writes into it.
        adapter = ImageRecyclerViewAdapter()

        savedInstanceState?.run {
            setImages(BundleUtils.getImages(this, STATE_IMAGES))
            imageUri = getString(STATE_IMAGE_URI)?.let { Uri.parse(it) }
        }
    }

    /**
     * Null is treated as an empty list. Calling this before onCreate fails, because the lateinit
     * adapter is not yet set; calling it before the view exists is fine, because the adapter holds
     * the data.
     */
    fun setImages(images: List<Image>?) {
        adapter.setData(images.orEmpty())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_images, inflater, container)
        TextViewUtils.setTextOrHide(
            layout.findView(R.id.text_title), arguments?.getString(PARAM_HEADER_TITLE)
        )

        recyclerView = layout.findView(R.id.recycler_view)
        recyclerView?.run {
            layoutManager = LinearLayoutManager(this@EditImagesFragment.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@EditImagesFragment.adapter
        }
        // A recreated view must rebind to data the adapter already kept from an earlier setImages
        // or a state restore.
        adapter.notifyDataSetChanged()

        textEmptyHint = layout.findView(R.id.text_empty_hint)

        layout.findView<Button>(R.id.button_see_all)?.setOnClickListener {
            listener?.onSeeAllClicked(this)
        }

        updateHintVisibility()

        return layout.containerView
    }

    /**
     * For example, two images give an item count of 3, so the hint is hidden; with no images only
     * the camera tile remains (count 1), so it shows.
     */
    private fun updateHintVisibility() {
        // The first item is always the "add image" item.
        textEmptyHint?.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // getImages drops the null camera placeholder, so only real images are saved.
        BundleUtils.put(outState, STATE_IMAGES, adapter.getImages())

        imageUri?.let {
            outState.putString(STATE_IMAGE_URI, it.toString())
        }
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed before its tag picks the handler, so each choice closes it.
        fragment.dismiss()

        when (fragment.tag) {
            "add_image_dialog" -> {
                when (which) {
                    0 -> {
                        // The permission is only checked here; when it is missing, a toast is
                        // shown and nothing is launched. Granting later goes through
                        // onRequestPermissionsResult.
                        if (LastKnownLocations.hasCameraPermission(fragment)) {
                            startCameraIntent()
                        } else {
                            Toast.makeText(context, R.string.app_no_camera_permission_description, Toast.LENGTH_LONG).show()
                        }
                    }
                    1 -> ImageIntent.openGallery(this, IMG_FROM_GALLERY)
                }
            }
            "update_image_dialog" -> {
                // The image id travels as the dialog's first tag, set in bindImage; with no tag
                // the choice is ignored.
                val imageId = fragment.tags?.getOrNull(0)
                imageId?.run {
                    when (which) {
                        0 -> listener?.onImageAction(this@EditImagesFragment, imageId, ImageAction.VIEW)
                        1 -> listener?.onImageAction(this@EditImagesFragment, imageId, ImageAction.SET_PRIMARY)
                        2 -> listener?.onImageAction(this@EditImagesFragment, imageId, ImageAction.EDIT)
                        3 -> listener?.onImageAction(this@EditImagesFragment, imageId, ImageAction.REMOVE)
                    }
                }
            }
        }
    }

    /**
     * Gallery results are copied before use; a camera result needs no copy because the camera
     * wrote straight into imageUri, so the stored Uri goes out with the last known location.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == IMG_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            // Copy the file from the gallery into our sandbox.
            val clipData = data?.clipData
            // With multiple selection, each picked Uri is mapped to a new target Uri, in pick
            // order; a pick whose target cannot be created is skipped by continue.
            if (clipData != null) {
                val map = linkedMapOf<Uri, Uri>()
                for (index in 0 until clipData.itemCount) {
                    val clipItem = clipData.getItemAt(index)
                    val uri = clipItem.uri
                    val imageUri = ImageIntent.createImageUri(
                        context, cutOfFileName(uri)
                    )
                    map[uri] = imageUri ?: continue
                }
                showDialog(CopyFileDialogFragment.newInstance(map), "copy_file_dialog")
            } else {
                // With a single selection only data.data is set; when no target Uri can be
                // created, no copy dialog is shown.
                data?.data?.let {
                    val imageUri = ImageIntent.createImageUri(
                        context, cutOfFileName(it)
                    )
                    imageUri?.let { target -> showDialog(CopyFileDialogFragment.newInstance(it, target), "copy_file_dialog") }
                }
            }
        } else if (requestCode == IMG_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            // We have already selected the image location
            imageUri?.let { listener?.onNewImage(this, it, LastKnownLocations.getLastKnownLocation(requireContext())) }
        }
    }

    /**
     * Takes the last path segment, e.g. "/media/images/42" gives "42"; the result is null when the
     * Uri has no path.
     */
    private fun cutOfFileName(uri: Uri): String? = uri.path?.substringAfterLast("/")

    /**
     * A null Uri means the copy failed and only a toast is shown; otherwise the copy goes to the
     * host without a location.
     */
    override fun onCopyResult(fragment: CopyFileDialogFragment, uri: Uri?) {
        if (uri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
        } else {
            listener?.onNewImage(this, uri, null)
        }
    }

    /**
     * Only visible tiles that carry a transition name are returned, so the camera tile, whose name
     * is cleared, is left out. With no recycler view, or a layout manager that is not linear, the
     * result is an empty list.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        recyclerView?.layoutManager?.run {
            if (this is LinearLayoutManager) {
                val result: ArrayList<Pair<View, String>> = ArrayList()
                val first = findFirstVisibleItemPosition()
                val last = findLastVisibleItemPosition()
                for (i in first..last) {
                    val view = findViewByPosition(i)
                    view?.run {
                        ViewCompat.getTransitionName(this)?.let {
                            result.add(Pair.create(this, it))
                        }
                    }
                }
                return result
            }
        }
        return emptyList()
    }

    /**
     * The camera is started only if the helper reports the request as granted and the permission
     * check passes again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = LastKnownLocations.handlePermissionResult(
            requireContext(), requestCode, permissions, grantResults, R.string.app_no_camera_permission_description
        )

        if (granted && LastKnownLocations.hasCameraPermission(this)) {
            startCameraIntent()
        }
    }

    /**
     * imageUri is set before the camera opens, so that onActivityResult and onSaveInstanceState
     * can see the target.
     */
    private fun startCameraIntent() {
        val uri = ImageIntent.createImageUri(context)
        imageUri = uri
        ImageIntent.openCamera(this, uri, IMG_FROM_CAMERA)
    }

    /**
     * Position 0 always holds null, which stands for the camera tile; real images follow from
     * position 1.
     */
    private inner class ImageRecyclerViewAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        /**
         * The theme attribute is resolved on the first bind of an image tile and then reused.
         */
        private var selectableItemBackgroundResId: Int? = null

        /**
         * It starts with the null entry, so the camera tile shows even before setData runs.
         */
        private val images: MutableList<Image?> = mutableListOf(null)
        private val glideRequests: GlideRequests = OAGlide.with(this@EditImagesFragment)

        fun getImages(): List<Image> {
            return images.filterNotNull()
        }

        /**
         * The old list is copied before clearing, so that DiffUtil can compare the old and new
         * contents. Items match by equality, and contents use the same test. For example, going
         * from [null, A, B] to [null, B] sends one removal at position 1, and the null camera
         * entries always match each other.
         */
        fun setData(images: List<Image>) {
            val oldList = this.images.toList()

            this.images.clear()
            this.images.add(null)
            this.images.addAll(images)

            // A size of 1 means no images remain, so the whole list is redrawn instead of
            // animated.
            if (this.images.size == 1) {
                // Note: Empty state is not animated.
                notifyDataSetChanged()
            } else {
                DiffUtil.calculateDiff(
                    object : DiffUtil.Callback() {
                        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                            return oldList[oldItemPosition] == this@ImageRecyclerViewAdapter.images[newItemPosition]
                        }

                        override fun getOldListSize(): Int = oldList.size
                        override fun getNewListSize(): Int = this@ImageRecyclerViewAdapter.images.size

                        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                            areItemsTheSame(oldItemPosition, newItemPosition)
                    }
                ).dispatchUpdatesTo(this)
            }

            // The hint depends on the item count, so it must be updated after every data change.
            updateHintVisibility()
        }

        /**
         * There is a single view type: each tile is a 75dp square ImageView built in code with an
         * 8dp start margin.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val imageSize = DisplayUtils.dpToPx(parent.context, 75.0f)
            val margin = DisplayUtils.dpToPx(parent.context, 8.0f)
            val imageView = ImageView(parent.context)
            imageView.layoutParams = RecyclerView.LayoutParams(imageSize, imageSize).apply {
                marginStart = margin
            }
            return ImageViewHolder(imageView)
        }

        override fun getItemCount(): Int = images.size

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            holder.bindImage(position)
        }

        /**
         * Holders are recycled between the camera tile and image tiles, so both branches set the
         * transition name, scale type, image and click listener themselves.
         */
        private fun ImageViewHolder.bindImage(position: Int) {
            val image = images[position]
            if (image == null) {
                // The "add image" item
                ViewCompat.setTransitionName(imageView, null)
                // View.foreground exists only from API 23; clearing it removes the ripple that an
                // image tile may have left on this recycled view.
                if (Build.VERSION.SDK_INT >= 23) {
                    imageView.foreground = null
                }
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageView.setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                imageView.setImageResource(R.drawable.ic_camera)
                imageView.setOnClickListener {
                    // Logged-out users get the login dialog and no picker.
                    UserBarrier.observeLoggedIn(this@EditImagesFragment) { loggedIn ->
                        if (!loggedIn) {
                            AppNavigationUtils.showLogin(this@EditImagesFragment, tag = "login_dialog")
                            return@observeLoggedIn
                        }

                        val context = context
                        // Without a context or a camera feature, the tap goes straight to the
                        // gallery.
                        val hasCamera = context != null &&
                                context.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true

                        if (hasCamera) {
                            // Item 0 (take photo) and item 1 (library) match the cases of
                            // "add_image_dialog" in onClick.
                            showDialog(
                                AlertDialogFragment.builder()
                                    .title(getString(R.string.add_photo))
                                    .negativeButton(getString(R.string.cancel))
                                    .items(
                                        listOf(
                                            getString(R.string.take_photo),
                                            getString(R.string.choose_from_library)
                                        )
                                    )
                                    .cancelableOnTouchOutside(true)
                                    .cancelable(true)
                                    .build(),
                                "add_image_dialog"
                            )
                        } else {
                            ImageIntent.openGallery(this@EditImagesFragment, IMG_FROM_GALLERY)
                        }
                    }
                }
            } else {
                if (selectableItemBackgroundResId == null) {
                    val typedValue = TypedValue()
                    imageView.context
                        .theme
                        .resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                    selectableItemBackgroundResId = typedValue.resourceId
                }
                // From API 23 the ripple is drawn as a foreground over the image; older versions
                // can only use the background.
                if (Build.VERSION.SDK_INT >= 23) {
                    imageView.foreground = ContextCompat.getDrawable(
                        imageView.context, selectableItemBackgroundResId ?: 0
                    )
                } else {
                    imageView.setBackgroundResource(selectableItemBackgroundResId ?: 0)
                }
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                // The name comes from the image id, which is what getSharedElements collects for
                // transitions.
                ViewCompat.setTransitionName(imageView, Transitions.createTransitionName(null, image.id))

                DangerImageLoader
                    .load(context, glideRequests, null, null, image)
                    .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                    .into(imageView)

                imageView.setOnClickListener {
                    // The order must stay in step with ImageAction and the indices 0 to 3 decoded
                    // in onClick.
                    val items = mutableListOf<String>().apply {
                        add(getString(R.string.view))
                        add(getString(R.string.titleImage))
                        add(getString(R.string.edit_license))
                        add(getString(R.string.delete))
                    }

                    // The image id is passed as a tag, so onClick knows which image the choice
                    // applies to.
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(getString(R.string.image_choose))
                            .negativeButton(getString(R.string.cancel))
                            .items(items)
                            .tags(CollectionUtils.wrap(image.id))
                            .cancelableOnTouchOutside(true)
                            .cancelable(true)
                            .build(),
                        "update_image_dialog"
                    )
                }
            }
        }

    }

    private class ImageViewHolder(val imageView: ImageView) :
        RecyclerView.ViewHolder(imageView)

    companion object {

        private const val PARAM_HEADER_TITLE = "header_title"

        /**
         * Request codes that tell gallery and camera results apart in onActivityResult.
         */
        private const val IMG_FROM_CAMERA = 1
        private const val IMG_FROM_GALLERY = 2

        /**
         * Bundle keys for the image list and the pending camera Uri in saved state.
         */
        private const val STATE_IMAGES = "images"
        private const val STATE_IMAGE_URI = "image_uri"

        @JvmStatic
        fun newInstance(headerTitle: String?) = EditImagesFragment().apply {
            arguments = Bundle().apply {
                putString(PARAM_HEADER_TITLE, headerTitle)
            }
        }

    }
}
