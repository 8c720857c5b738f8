/*
 * Shows recommended literature as a header holding the literature text, with a nested snippet list
 * of the literature ids below it. Both come from the arguments rather than from the object.
 * Item-info requests from the list are handed to AppNavigationUtils.
 */
package com.zendelix.showcase.content.verbose.modules

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.navigation.AppNavigationUtils

/**
 * The recommended literature: its text and the literature objects of the list.
 */
class LiteratureModuleFragment : OoiContentModuleFragment(), SnippetListFragment.ItemInfoListener {

    override fun handleAsDetailed(detailed: OoiDetailed) {
        val args = requireArguments()
        args.getString(ARG_TEXT)?.let { addHeaderDescriptionView(R.string.literature, it) }
        val ids = args.getStringArrayList(ARG_IDS).orEmpty()
        // The container check stops a second list from being added if this runs again while the
        // same view is alive. In the layout params, -1 and -2 are MATCH_PARENT width and
        // WRAP_CONTENT height.
        if (ids.isNotEmpty() && view?.findViewById<android.view.View>(R.id.fragment_container_list) == null) {
            val listContainer = FrameLayout(requireContext()).apply { id = R.id.fragment_container_list }
            addView(listContainer, android.view.ViewGroup.LayoutParams(-1, -2))
            // Nested scrolling is off so the list scrolls with the surrounding module instead of
            // by itself.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_list, SnippetListFragment.newInstance().setDataSourceFromList(ids).setNestedScrollingEnabled(false).build(), TAG_LIST)
                .commit()
        }
    }

    /** The list lives in a container of this view only, so it goes with the view and is made anew with the next one. */
    override fun onDestroyView() {
        // Removed synchronously before the view goes away, and with state loss allowed so this
        // does not throw after the state is saved.
        childFragmentManager.findFragmentByTag(TAG_LIST)?.let { childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
        super.onDestroyView()
    }

    override fun onItemInfo(fragment: SnippetListFragment, item: OoiSnippet) {
        AppNavigationUtils.handleOoiSnippetClick(fragment, item)
    }

    companion object {
        private const val ARG_IDS = "literature_ids"
        private const val ARG_TEXT = "literature_text"
        private const val TAG_LIST = "literature_list"

        /**
         * Either source is enough: ids alone show only the list, and text alone shows only the
         * header.
         */
        @JvmStatic
        fun canHandle(detailed: OoiDetailed): Boolean =
            com.zendelix.showcase.content.verbose.OoiDetailedUtils.getLiteratureIds(detailed).isNotEmpty() || !com.zendelix.showcase.content.verbose.OoiDetailedUtils.getLiteratureText(detailed).isNullOrEmpty()

        @JvmStatic
        fun newInstance(context: Context, ids: List<String>, text: String?): LiteratureModuleFragment = LiteratureModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.literature)
                putStringArrayList(ARG_IDS, ArrayList(ids))
                putString(ARG_TEXT, text)
            }
            enterTransition = Transitions.createTransition(context, Gravity.END)
        }
    }
}
