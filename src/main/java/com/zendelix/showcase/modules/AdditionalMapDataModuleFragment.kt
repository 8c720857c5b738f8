/*
 * Hosts a map fragment and a list of recently viewed snippets as hidden children of one container,
 * and switches between them with a tab bar. onCreateView finds each child by tag or adds it
 * hidden, builds two tagged tabs, attaches the listener and then selects the saved tab. That
 * selection goes through showTabContent, which shows one child and hides the other. The tab
 * position is saved in onSaveInstanceState and read back on the next onCreateView, and the tab bar
 * is set to GONE after that first selection.
 */
package com.zendelix.showcase.modules

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MyMapModuleFragment

class AdditionalMapDataModuleFragment : ModuleFragment() {

    /**
     * This stays null if no child carries the tag and the commit check fails; showTabContent then
     * does nothing.
     */
    private var myMapModuleFragment: MyMapModuleFragment? = null
    private var additionalContentFragment: SnippetListFragment? = null
    private var tabLayout: TabLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_additional_map_data_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        /*
         * Add/find my map fragment
         */
        myMapModuleFragment = childFragmentManager.findFragmentByTag(TAG_MY_MAP_FRAGMENT) as? MyMapModuleFragment

        // commitNow puts the child in the manager before the tab selection below calls
        // showTabContent. The child starts hidden, and the selection decides which child becomes
        // visible.
        if (myMapModuleFragment == null && LocationConverter.canCommitTransaction(this)) {
            myMapModuleFragment = MyMapModuleFragment.newInstance()
            myMapModuleFragment?.let {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, it, TAG_MY_MAP_FRAGMENT)
                    .hide(it)
                    .commitNow()
            }
        }

        /*
         * Add/find additional content fragment
         */
        additionalContentFragment =
            childFragmentManager.findFragmentByTag(TAG_ADDITIONAL_CONTENT_FRAGMENT) as? SnippetListFragment
        // This follows the same find-or-add pattern as the map child, with the list fed from the
        // recently viewed basket's local id.
        if (additionalContentFragment == null && LocationConverter.canCommitTransaction(this)) {
            additionalContentFragment =
                SnippetListFragment
                    .newInstance()
                    .setDataSourceFromString(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                    .build()
            additionalContentFragment?.let {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, it, TAG_ADDITIONAL_CONTENT_FRAGMENT)
                    .hide(it)
                    .commitNow()
            }
        }

        /*
         * Setup tab selection
         */
        tabLayout = layoutHolder.findView<TabLayout>(R.id.tab_layout)
        tabLayout?.newTab()
            ?.setCustomView(createMyMapTabView())
            ?.setTag(TAG_MY_MAP_FRAGMENT)
            ?.let { tab -> tabLayout?.addTab(tab) }
        tabLayout?.newTab()
            ?.setText("Additional Content (TODO)")
            ?.setTag(TAG_ADDITIONAL_CONTENT_FRAGMENT)
            ?.let { tab -> tabLayout?.addTab(tab) }
        // The listener is attached only after both tabs exist, so TabLayout's automatic selection
        // of the first added tab never reaches showTabContent.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTabContent(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // The initial select below needs this: with a saved index of 0 the first tab is
            // already selected, so select() reports a reselection instead of a selection.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showTabContent(tab.tag)
            }
        })
        // This is 0 on first creation. A saved -1 makes getTabAt return null, so no tab is
        // selected and both children stay hidden.
        val tabIndex = savedInstanceState?.getInt(ARG_CURRENT_TAB_INDEX, 0) ?: 0
        tabLayout?.getTabAt(tabIndex)?.select()
        tabLayout?.visibility = View.GONE

        toolbar.title = getString(R.string.basket_myMapTitle)
        val iconView = ImageView(toolbar.context)
        iconView.setImageDrawable(ContextCompat.getDrawable(toolbar.context, R.drawable.ic_pro_app_bar_24dp))
        toolbar.addView(iconView)

        onViewAttached(layoutHolder.findView<View>(R.id.fragment_container))

        return layoutHolder.containerView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // selectedTabPosition is -1 when no tab is selected; 0 is stored only when the tab bar was
        // never set.
        outState.putInt(ARG_CURRENT_TAB_INDEX, tabLayout?.selectedTabPosition ?: 0)
        super.onSaveInstanceState(outState)
    }

    /**
     * This returns quietly when commits are not allowed or either child is missing. Any tag other
     * than the map tag, null included, shows the content list, and commit() applies the switch
     * after this returns.
     */
    private fun showTabContent(tag: Any?) {
        if (!LocationConverter.canCommitTransaction(this)) {
            return
        }

        val myMap = myMapModuleFragment ?: return
        val additionalContent = additionalContentFragment ?: return

        when (tag) {
            TAG_MY_MAP_FRAGMENT ->
                childFragmentManager
                    .beginTransaction()
                    .show(myMap)
                    .hide(additionalContent)
                    .commit()

            else ->
                childFragmentManager
                    .beginTransaction()
                    .show(additionalContent)
                    .hide(myMap)
                    .commit()
        }
    }

    /**
     * Text appearance uses the one-argument setter from API 23 (M) and the deprecated context form
     * below it. The icon sits on the end side so it follows layout direction, and long titles are
     * cut to one line with an ellipsis.
     */
    private fun createMyMapTabView(): TextView {
        return TextView(context).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
            } else {
                @Suppress("DEPRECATION")
                setTextAppearance(context, com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
            }
            text = getString(R.string.basket_myMapTitle)
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
        }
    }

    companion object {
        private const val TAG_MY_MAP_FRAGMENT = "my_map_fragment"
        private const val TAG_ADDITIONAL_CONTENT_FRAGMENT = "additional_content_fragment"
        private const val ARG_CURRENT_TAB_INDEX = "current_tab_index"

        /**
         * The title resource is stored under module_title_id in the arguments.
         */
        @JvmStatic
        fun newInstance(): AdditionalMapDataModuleFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.map_mapContentPanel)
            return AdditionalMapDataModuleFragment().apply {
                arguments = bundle
            }
        }
    }
}
