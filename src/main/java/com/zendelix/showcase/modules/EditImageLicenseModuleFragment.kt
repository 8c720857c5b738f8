/*
 * Edits one image held as JSON in the arguments and in saved state, and rebuilds it through its
 * builder on every keystroke. Each of the three fields gets a watcher that derives a new Image
 * from the current one with one field changed. The watcher stores that image and passes it to the
 * listener bound through FragmentBinding. Saved state wins over the arguments, so edits survive
 * recreation.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils

/**
 * Edits an image's title, author and licence. Every edit hands the changed image to the bound
 * listener. A missing author is prefilled with the current user's.
 */
class EditImageLicenseModuleFragment : ModuleFragment() {

    /**
     * Receives the whole changed image after every text change, not just the field that changed.
     */
    interface Listener {
        fun onImageChanged(image: Image)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Null when no image was passed. Every watcher then yields null, and nothing is reported.
     */
    private var image: Image? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container)
        setupToolbar(layoutHolder.findView(R.id.toolbar))

        val mapper = ObjectMappers.getSharedMapper()
        // Saved state comes first, so a recreated fragment resumes from the last edited image
        // instead of the original argument.
        image = (savedInstanceState ?: arguments)?.getString(ARG_IMAGE)?.let { mapper.readValue(it, Image::class.java) }
        val author = image?.meta?.author?.name ?: arguments?.getString(ARG_USER_AUTHOR)

        val titleText = layoutHolder.findFloatingEditText(R.id.edit_text_image_title)
        val authorText = layoutHolder.findFloatingEditText(R.id.edit_text_image_author)
        val licenseText = layoutHolder.findFloatingEditText(R.id.edit_text_image_license)
        // Text is set before the watchers are added, so prefilling reports no change. A prefilled
        // user author reaches the image only once that field is edited.
        TextViewUtils.setText(titleText, image?.title)
        TextViewUtils.setText(authorText, author)
        TextViewUtils.setText(licenseText, image?.meta?.license?.short)

        titleText?.addTextChangedListener(watcher { image?.newBuilder()?.title(it)?.build() })
        // metaOf keeps the other meta fields. The new Author holds only the name and replaces the
        // previous author object.
        authorText?.addTextChangedListener(watcher { name ->
            image?.let { it.newBuilder().meta(metaOf(it).author(Author.builder().name(name).build()).build()).build() }
        })
        // Likewise, the new License carries only the short text.
        licenseText?.addTextChangedListener(watcher { short ->
            image?.let { it.newBuilder().meta(metaOf(it).license(License.builder().shortText(short).build()).build()).build() }
        })

        return layoutHolder.containerView.also { onViewAttached(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The latest edited image is written here, so onCreateView reads it back on recreation.
        image?.let { outState.putString(ARG_IMAGE, ObjectMappers.getSharedMapper().writeValueAsString(it)) }
    }

    /**
     * Starts from the image's meta when there is one, else from an empty builder.
     */
    private fun metaOf(image: Image): Meta.Builder = image.meta?.newBuilder() ?: Meta.builder()

    /**
     * Each change builds on the current image, so edits to different fields accumulate. For
     * example, changing the title and then the author yields an image with both.
     */
    private fun watcher(change: (String) -> Image?) = object : TextChangeListener() {
        override fun onTextChanged(editable: Editable) {
            change(editable.toString())?.let {
                image = it
                listener?.onImageChanged(it)
            }
        }
    }

    companion object {
        private const val ARG_IMAGE = "image"
        private const val ARG_USER_AUTHOR = "user_author"

        @JvmStatic
        fun newInstance(user: User?, title: String, image: Image): EditImageLicenseModuleFragment {
            val arguments = Bundle().apply {
                putString("module_title", title)
                putString(ARG_IMAGE, ObjectMappers.getSharedMapper().writeValueAsString(image))
                // Null when there is no user or the user has no author name.
                putString(ARG_USER_AUTHOR, user?.meta?.author?.name)
            }
            return EditImageLicenseModuleFragment().apply { setArguments(arguments) }
        }
    }
}
