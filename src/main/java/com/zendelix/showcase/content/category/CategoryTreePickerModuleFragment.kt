/*
 * Shows categories from a category tree in a child tree picker and reports the selected categories
 * to a listener. The tree comes from a data source observed through a view model, or from a direct
 * setCategory call. setCategory turns the tree into picker items, preselects them by id or title
 * from the arguments and records each category by id in a map. onChildSelectionChanged maps the
 * picked items back through that map and keeps only the kinds the arguments allow. The Builder
 * writes the arguments that every step reads.
 */
package com.zendelix.showcase.content.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.CategoryTreePickerViewModel

/**
 * Picks categories from a category tree, loaded from a data source or handed in
 * ([setCategory]). Every change of the selection goes to the listener.
 */
class CategoryTreePickerModuleFragment : ModuleFragment(), TreePickerFragment.TreePickerCallback {

    interface Listener {
        fun onSelectedCategoriesChanged(selectedCategories: List<CategoryTree>)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Keys are category ids; the map is replaced on each setCategory and used to turn picker items
     * back into categories.
     */
    private var categories = mapOf<String, CategoryTree>()
    private var loading: LoadingStateView? = null

    /**
     * Looked up by tag on each access, so it finds the child fragment restored after recreation.
     */
    private val treePicker get() = childFragmentManager.findFragmentByTag(TAG_TREE) as? TreePickerFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        loading = holder.findView(R.id.loading_state)
        // The child is added only when none exists, so a restored picker keeps its state instead
        // of being replaced.
        if (treePicker == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, TreePickerFragment.newInstance(!requireArguments().getBoolean(ARG_MULTI_SELECT), false, false), TAG_TREE)
                .commitNow()
        }
        (requireArguments().getSerializable(ARG_DATA_SOURCE) as? CategoryTreeLiveData.DataSource)?.let { dataSource ->
            loading?.state = LoadingStateView.LoadingState.BUSY
            // The view model is scoped to this fragment, so the tree is kept across view
            // recreation; it is observed with the view's lifecycle.
            ViewModelProvider(this).get(CategoryTreePickerViewModel::class.java).tree(dataSource)
                .observe(viewLifecycleOwner) { setCategory(it) }
        }
        // The holder's container view is handed on to the module before it is returned.
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    /** Shows the categories below the tree's root. */
    fun setCategory(tree: CategoryTree?) {
        // A null tree means the load failed: the error state shows and the items stay as they
        // were.
        loading?.state = if (tree != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
        tree ?: return
        // A category is preselected when its id or its title is listed in the arguments.
        val selected = requireArguments().getStringArrayList(ARG_SELECTED_IDS).orEmpty().toSet()
        val selectedTitles = requireArguments().getStringArrayList(ARG_SELECTED_TITLES).orEmpty().toSet()
        val all = mutableMapOf<String, CategoryTree>()
        // Walks the tree depth first, building each item with its children and filling the id map
        // along the way.
        fun item(category: CategoryTree): TreePickerFragment.TreeItem {
            all[category.id] = category
            return TreePickerFragment.TreeItem(category.title, category.id, null, -1, category.categories?.map { item(it) })
                .apply { this.selected = category.id in selected || category.title in selectedTitles }
        }
        // The root itself is not shown; only its children and their subtrees are.
        val items = tree.categories.orEmpty().map { item(it) }
        categories = all
        treePicker?.setItems(items)
    }

    override fun onChildSelectionChanged(item: TreePickerFragment.TreeItem, selected: Boolean, selectedItems: List<TreePickerFragment.TreeItem>) {
        val args = requireArguments()
        // Items whose key is not in the map are dropped. A category without children passes when
        // children are selectable, one with children when parents are; both default to true, so
        // with parents off, picking a parent and one of its leaves reports only the leaf.
        listener?.onSelectedCategoriesChanged(selectedItems.mapNotNull { categories[it.key] }.filter {
            if (it.categories.isNullOrEmpty()) args.getBoolean(ARG_CHILDREN_SELECTABLE, true) else args.getBoolean(ARG_PARENTS_SELECTABLE, true)
        })
    }

    class Builder {
        private val args = Bundle()

        fun title(title: String?) = apply { args.putString("module_title", title) }
        fun dataSource(dataSource: CategoryTreeLiveData.DataSource?) = apply { args.putSerializable(ARG_DATA_SOURCE, dataSource) }
        fun multiSelect(multiSelect: Boolean) = apply { args.putBoolean(ARG_MULTI_SELECT, multiSelect) }

        /** Whether categories with children, and those without, can be picked. */
        fun selectable(parents: Boolean, children: Boolean) = apply {
            args.putBoolean(ARG_PARENTS_SELECTABLE, parents)
            args.putBoolean(ARG_CHILDREN_SELECTABLE, children)
        }

        /**
         * Null ids are dropped, and a null set stores an empty list.
         */
        fun selectedIds(ids: Set<String?>?) = apply { args.putStringArrayList(ARG_SELECTED_IDS, ArrayList(ids.orEmpty().filterNotNull())) }

        /** Preselects the categories with these titles (for values kept by title only). */
        fun selectedTitles(titles: Iterable<String>) = apply { args.putStringArrayList(ARG_SELECTED_TITLES, ArrayList(titles.toList())) }

        /**
         * The fragment gets a copy of the arguments, so later builder calls do not change a
         * fragment already built.
         */
        fun build() = CategoryTreePickerModuleFragment().also { it.arguments = Bundle(args) }
    }

    companion object {
        private const val TAG_TREE = "category_tree_picker"
        private const val ARG_DATA_SOURCE = "category_data_source"
        private const val ARG_MULTI_SELECT = "multi_select"
        private const val ARG_PARENTS_SELECTABLE = "parents_selectable"
        private const val ARG_CHILDREN_SELECTABLE = "children_selectable"
        private const val ARG_SELECTED_IDS = "selected_ids"
        private const val ARG_SELECTED_TITLES = "selected_titles"

        @JvmStatic
        fun builder() = Builder()
    }
}
