/*
 * Lists categories by title in a ListView inside the module container; a tap hands the clicked
 * category to AppNavigationUtils. The menu's categories arrive as two parallel string lists of
 * content types and ids, which loadCategories pairs up and passes to CategoryTreeViewModel;
 * subclasses may override loadCategories to supply the trees another way.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.CategoryTreeViewModel

/**
 * The categories the menu entry names (content type and category id each); a tap opens a
 * category's subcategories or searches a leaf category.
 */
open class CategoryTreeModuleFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        val list = ListView(requireContext())
        holder.findView<ViewGroup>(R.id.fragment_container).addView(list)
        val loading = holder.findView<LoadingStateView>(R.id.loading_state)
        loadCategories(loading) { categories ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, categories.map { it.title })
            // The position indexes categories directly, because the adapter's titles were mapped
            // from that list in the same order.
            list.setOnItemClickListener { _, _, position, _ -> AppNavigationUtils.handleCategoryItemClick(this, categories[position]) }
        }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    protected open fun loadCategories(loading: LoadingStateView, show: (List<CategoryTree>) -> Unit) {
        val args = requireArguments()
        val types = args.getStringArrayList(ARG_TYPES).orEmpty()
        val ids = args.getStringArrayList(ARG_IDS).orEmpty()
        // Pairs by index, dropping any surplus on the longer list, and drops each pair whose type
        // OoiType.from returns null for.
        val definitions = types.zip(ids).mapNotNull { (type, id) -> OoiType.from(type)?.let { Pair(it, id) } }
        val viewModel = ViewModelProvider(this).get(CategoryTreeViewModel::class.java)
        loading.state = LoadingStateView.LoadingState.BUSY
        loading.setOnReloadClickListener { viewModel.reload() }
        // A null result shows the error state and an empty list; the reload button asks the view
        // model again.
        viewModel.trees(definitions).observe(viewLifecycleOwner) { trees ->
            loading.state = if (trees != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
            show(trees.orEmpty())
        }
    }

    companion object {
        private const val ARG_TYPES = "category_types"
        private const val ARG_IDS = "category_ids"

        @JvmStatic
        fun putCategories(args: Bundle, categories: List<Pair<OoiType, String>>) {
            // A pair with a null type throws here; types and ids are stored in the same order so
            // they can be zipped back together.
            args.putStringArrayList(ARG_TYPES, ArrayList(categories.map { it.first!!.mRawValue }))
            args.putStringArrayList(ARG_IDS, ArrayList(categories.map { it.second }))
        }
    }
}
