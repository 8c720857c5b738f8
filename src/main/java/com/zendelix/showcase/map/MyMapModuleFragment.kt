package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.mapdata.PagerData
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.content.EmptyStateBuilder
import com.zendelix.showcase.content.snippet.OoiSnippetsFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils

/**
 * Implementation for MyMap module.
 */
class MyMapModuleFragment : ModuleFragment(),
    CompoundButton.OnCheckedChangeListener,
    OoiSnippetsFragment.ItemListener,
    OoiSnippetsFragment.DataListener {

    private var switchActive: Switch? = null
    private var textCount: TextView? = null

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_my_map, layoutInflater, viewGroup)
        val fragmentContent: Fragment? = childFragmentManager.findFragmentById(R.id.fragment_container)

        switchActive = layoutHolder.findView(R.id.switch_active)
        switchActive?.apply {
            // The initial state is set before the listener is attached, so restoring it never runs
            // onCheckedChanged. Without an activity the switch starts off.
            isChecked = activity?.application?.let { MapContentLiveData.getInstance(it).isMyMapEnabled } ?: false
        }
        switchActive?.setOnCheckedChangeListener(this)
        textCount = layoutHolder.findView(R.id.text_count)

        // Child fragments survive recreation, so a list is created only when the container is
        // empty; otherwise a second list would be stacked on the restored one.
        if (fragmentContent == null && LocationConverter.canCommitTransaction(this)) {
            val snippetListFragment = OoiSnippetsFragment
                .newInstance()
                .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
                .setEmptyState(EmptyStateBuilder.newBuilder().setMessage(getString(R.string.empty_list)).build())
                .setActionMenus(intArrayOf(R.menu.delete_menu))
                .build()

            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, snippetListFragment)
                .commit()
        }

        onViewAttached(layoutHolder.findView(R.id.fragment_container))

        return layoutHolder.containerView
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // For non-pro users the stored MyMap state is left unchanged and only the switch is reset.
        UserBarrier.observeProFlag(this) { pro ->
            if (!pro) {
                AppNavigationUtils.showKnowledgePage(
                    this@MyMapModuleFragment,
                    KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.MY_MAP))

                // Reset the switch without triggering this listener again
                switchActive?.setOnCheckedChangeListener(null)
                switchActive?.isChecked = false
                switchActive?.setOnCheckedChangeListener(this)
            } else {
                // Only pro users reach this point. The stored state follows the switch, and
                // nothing happens without an activity.
                activity?.application?.let {
                    MapContentLiveData.getInstance(it).isMyMapEnabled = isChecked
                }
            }
        }
    }

    override fun onItemClick(fragment: OoiSnippetsFragment, ooiSnippet: OoiSnippet) {
        AppNavigationUtils.handleOoiSnippetClick(fragment, ooiSnippet)
    }

    override fun onDataLoaded(fragment: OoiSnippetsFragment, pagerData: PagerData<OoiSnippet>?) {
        // A null pagerData or null element list hides the count.
        if (pagerData?.allElements != null) {
            // The count text is filled only once, while still blank. Later loads only toggle its
            // visibility.
            if (textCount?.text.isNullOrBlank()) {
                textCount?.apply {
                    val myMap = RepositoryManager
                        .instance(requireContext())
                        .myMap

                    // The count comes from the repository's myMap total, not from the size of the
                    // loaded page.
                    text = PlaceholderFormatter.from(requireContext(), R.plurals.entry_quantity, myMap.count)
                        .format()
                }
            }
            textCount?.visibility = View.VISIBLE
        } else {
            textCount?.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Returns a new instance.
         *
         * @return The new fragment instance.
         */
        @JvmStatic
        fun newInstance(): MyMapModuleFragment = MyMapModuleFragment()
    }
}
