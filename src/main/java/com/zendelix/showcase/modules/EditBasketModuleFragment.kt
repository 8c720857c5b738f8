/*
 * Edits a Basket list: the long-text field and the publish switch write changes into an
 * EditBasketViewModel, and onDataChanged writes the model's Basket back into those widgets. The
 * base EditOoiModuleFragment supplies the view model through createViewModel and the base view
 * through super.onCreateView. Once a Basket is present, a horizontal SnippetGalleryFragment
 * preview of its items is attached as a child. The gallery's see-all callback then opens a full
 * SnippetListFragment for the same basket id.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import android.text.Editable
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.showcase.content.EmptyStateBuilder
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.viewmodel.EditBasketViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel

class EditBasketModuleFragment :
    EditOoiModuleFragment<Basket, Basket.Builder>(),
    SnippetGalleryFragment.GalleryListener {

    /**
     * Set only in onCreateView so that onDataChanged can write into them; they are null before
     * then, which the safe calls below tolerate.
     */
    private var editText: EditText? = null
    private var switchPublish: Switch? = null

    override fun customLayoutId(): Int {
        return R.layout.layout_edit_basket
    }

    /**
     * This and showDeleteButton use the same test: both are true only when the "ooi_id" argument
     * does not resolve to a BasketId through asBasketId.
     */
    override val showEditTitle: Boolean
        get() = BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null

    override val showDeleteButton: Boolean
        get() = BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null

    override val showStaticMap: Boolean
        get() = false

    override fun editGeometry() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val changeTransform = ChangeTransform()
        val changeBounds = ChangeBounds()

        // One set runs the bounds and transform changes at the same time over 250 ms, and it is
        // reused for both enter and return so the shared element animates the same way in and out.
        val set = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(changeBounds)
            .addTransition(changeTransform)
            .setDuration(250)
        sharedElementEnterTransition = set
        sharedElementReturnTransition = set

        // Fades only the scroll container, leaving shared elements to the transition set above.
        enterTransition = Fade().addTarget(R.id.scroll_container)
    }

    override fun createViewModel(): EditOoiViewModel<Basket, Basket.Builder> {
        return ViewModelProvider(this).get(EditBasketViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The views below are looked up inside the view returned by super.onCreateView, so that
        // view must contain these ids.
        val layout = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        editText = layout.findView<EditText>(R.id.edit_text_long)
        registerEditText(editText, object : DelayedTextWatcher() {
            override fun onTextChanged(editable: Editable) {
                // Starts from a builder made from currentData.texts and sets only longText, so the
                // rest of the Basket comes from the model's current value rather than from the
                // widgets.
                viewModel.update { currentData ->
                    texts(
                        currentData.texts.toTextsBuilder()
                            .longText(editable.toString())
                            .build()
                    )
                }
            }
        })

        switchPublish = layout.findView<Switch>(R.id.switch_publish)
        registerCompoundButton(switchPublish, createPublishSwitchListener())

        // With community features off, the publish switch and its header are hidden, though the
        // switch listener was still registered above.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            switchPublish?.visibility = View.GONE
            layout.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layout.containerView
    }

    override fun onDataChanged(data: Basket?) {
        // Until a Basket exists, no widget is filled and no gallery is attached.
        if (data == null) {
            return
        }

        TextViewUtils.setText(editText, data.texts?.long)

        // Checked only for PUBLISHED; a null meta or workflow leaves the switch unchecked.
        switchPublish?.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // For content the user doesn't own, publishing depends on the publish permission
        if (resources.getBoolean(R.bool.dms__enabled) &&
            !RepositoryManager.instance(requireContext()).utils()
                .isOwnedContent(data)
        ) {
            // Missing meta or permissions disables the switch. For owned content, or with dms off,
            // the enabled state is left unchanged.
            switchPublish?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) ?: false
        }

        // The tag lookup stops repeated onDataChanged calls from adding a second gallery, so the
        // data id passed to the list comes only from the first Basket that gets here.
        if (childFragmentManager.findFragmentByTag(TAG_ITEM_SNIPPETS_FRAGMENT) == null &&
            LocationConverter.canCommitTransaction(this)
        ) {
            // The preview list is horizontal and not clickable, has 5 dp padding on all four sides
            // of each item, and hides itself while empty.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.edit_basket_items_fragment_container,
                    SnippetGalleryFragment.builder()
                        .setHeaderTitle(getString(R.string.list_entries))
                        .setAutoHideIfEmpty(true)
                        .setShowButton(true)
                        .setBundleSource(
                            SnippetListFragment.newInstance()
                                .setItemPadding(IntArray(4) { DisplayUtils.dpToPx(requireContext(), 5f) })
                                .setDataSourceFromString(data.id)
                                .setBackgroundColor(R.color.oa_white)
                                .setItemsClickableAndLongClickable(false)
                                .setOrientation(RecyclerView.HORIZONTAL)
                                .setEmptyViewConfiguration(
                                    EmptyStateBuilder.builder()
                                        .title(getString(R.string.list_empty_title))
                                        .message(getString(R.string.list_empty_text))
                                        .build()
                                )
                                .setActionMenus(R.menu.delete_menu)
                        )
                        .build(),
                    TAG_ITEM_SNIPPETS_FRAGMENT
                )
                .commit()
        }
    }

    /**
     * Does nothing when the model holds no Basket or its id is null. Otherwise it opens the full
     * list of the same basket with 2 dp padding and without the preview's click restriction.
     */
    override fun onSeeAllRequested(fragment: SnippetGalleryFragment) {
        (viewModel.ooi.value as Basket?)?.id?.let { basketId ->
            val sectionFactory = SectionFactory.create(
                getString(R.string.edit),
                SnippetListFragment.newInstance()
                    .setItemPadding(IntArray(4) { DisplayUtils.dpToPx(requireContext(), 2f) })
                    .setDataSourceFromString(basketId)
                    .setBackgroundColor(R.color.oa_white)
                    .setEmptyViewConfiguration(
                        EmptyStateBuilder.builder()
                            .title(getString(R.string.list_empty_title))
                            .message(getString(R.string.list_empty_text))
                            .build()
                    )
                    .setActionMenus(R.menu.delete_menu)
            )
            fragmentNavigator.navigateTo(sectionFactory, null)
        }
    }

    companion object {
        private const val TAG_ITEM_SNIPPETS_FRAGMENT = "item_snippets_fragment"

        @JvmStatic
        fun newInstance(ooiId: String? = null): EditBasketModuleFragment {
            return EditBasketModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.newList)
                    // "ooi_id" is stored only when an id is given, so newInstance() with no id
                    // leaves it out; the title is always newList.
                    ooiId?.let { putString("ooi_id", it) }
                }
            }
        }
    }
}
