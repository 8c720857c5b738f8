package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.ooi.OoiPickerModuleFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.util.LocationConverter

/**
 * Module for the content type choice screen.
 */
class ContentTypesModuleFragment : ModuleFragment(), OoiPickerModuleFragment.Listener {

    companion object {

        private const val TAG_OOI_PICKER_MODULE_FRAGMENT = "ooi_picker_module_fragment"

        /**
         * Use this factory method to create a new instance of this module.
         *
         * @return A new instance of this module fragment.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String? = null): ContentTypesModuleFragment {
            val args = Bundle()
            // The Bundle is always set, so arguments are never null; the title key is simply
            // absent when no title is given.
            title?.let {
                args.putString(KEY_MODULE_TITLE, title)
            }
            return ContentTypesModuleFragment().also { it.arguments = args }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_container_module_without_toolbar, inflater, container)

        // Child fragments are restored by the manager, so the tag check keeps a recreated view
        // from adding a second picker.
        if (childFragmentManager.findFragmentByTag(TAG_OOI_PICKER_MODULE_FRAGMENT) == null && LocationConverter.canCommitTransaction(this)) {
            childFragmentManager
                .beginTransaction()
                .a(R.id.fragment_container, OoiPickerModuleFragment.newInstance(emptySet(), false,
                    true, emptySet()), TAG_OOI_PICKER_MODULE_FRAGMENT)
                .d()
        }

        onViewAttached(layout.containerView)

        return layout.containerView
    }

    // OoiPickerModuleFragment.Listener

    override fun onOoiPickerChanged(fragment: OoiPickerModuleFragment?, selectedOoiTypes: List<OoiType>?) {
        // Only the first selected type is used. A null or empty list, or a type with no matching
        // SearchType, does nothing.
        selectedOoiTypes?.firstOrNull()?.let { type ->
            SearchType.from(type)?.let { searchType ->
                AppNavigationUtils.handleSearchTypeClick(this, searchType)
            }
        }
    }

    /**
     * Closing the picker leaves this module as well.
     */
    override fun onClose(fragment: BaseFragment?) {
        navigateBack()
    }
}
