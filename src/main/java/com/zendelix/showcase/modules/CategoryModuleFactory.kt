/*
 * Shows the children of one category that travels in the arguments as JSON, written by create with
 * the shared mapper and read back with it in loadCategories, so no loading is needed.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * The subcategories of one category.
 */
class CategoryModuleFactory : CategoryTreeModuleFragment() {

    override fun loadCategories(loading: LoadingStateView, show: (List<CategoryTree>) -> Unit) {
        // Nothing is fetched, so the loading view goes idle at once; a tree without children shows
        // an empty list.
        loading.state = LoadingStateView.LoadingState.IDLE
        val tree = ObjectMappers.getSharedMapper().readValue(requireArguments().getString(ARG_TREE), CategoryTree::class.java)
        show(tree.categories.orEmpty())
    }

    companion object {
        private const val ARG_TREE = "category_tree"

        @JvmStatic
        fun create(title: String?, category: CategoryTree) = CategoryModuleFactory().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString(ARG_TREE, ObjectMappers.getSharedMapper().writeValueAsString(category))
            }
        }
    }
}
