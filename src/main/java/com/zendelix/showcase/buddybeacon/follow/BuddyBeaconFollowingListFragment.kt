/*
 * Screen that lists the buddies the user watches. On first creation it inflates a toolbar layout
 * and places a SnippetListFragment in the container, fed by a buddy beacon repository query and
 * set up with an empty-state message and delete and buddy-beacon action menus. When an info tap
 * arrives for a snippet, the fragment checks the snippet's bounding box against the project
 * region. It shows a long toast if the buddy is outside the region, and otherwise passes the
 * snippet to the app's standard snippet navigation.
 */
package com.zendelix.showcase.buddybeacon.follow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.mapdata.PagerData
import com.zendelix.showcase.content.EmptyStateBuilder
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.map.geojson.MapFeatureFactory
import com.zendelix.showcase.region.ProjectRegion

/**
 * The snippet-data observer and result callbacks are implemented as empty methods, and only the
 * item-info callback acts.
 */
class BuddyBeaconFollowingListFragment : ModuleFragment(), Observer<BuddyBeaconSnippetData?>,
    SnippetListFragment.ResultListener2, SnippetListFragment.ItemInfoListener {
    private lateinit var ooiSnippetsFragment: SnippetListFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppAnalytics.setScreenName(null, this)
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_buddybeacon_ifollow_list, inflater, container)
        val toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_watch_heading)

        // After recreation the child fragment manager restores the existing list, so a new one is
        // built and committed only when the container is still empty.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            ooiSnippetsFragment = SnippetListFragment.newInstance()
                .setDataSourceFromRepositoryQuery(BuddyBeaconRepositoryQuery.builder().build())
                .setEmptyViewConfiguration(EmptyStateBuilder.builder().message(getString(R.string.buddybeacon_empty_watch_list_state)).build())
                .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
                .build()
            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, ooiSnippetsFragment)
                .commit()
        }
        // onViewAttached receives the inflated root before it is returned to the framework.
        onViewAttached(layoutHolder.containerView)
        return layoutHolder.containerView
    }

    override fun onChanged(data: BuddyBeaconSnippetData?) {
    }

    override fun onItemInfo(fragment: SnippetListFragment?, snippet: OoiSnippet?) {
        // A callback with a null fragment or null snippet is ignored.
        if (fragment != null && snippet != null) {
            // The whole bounding box of the snippet is tested, so a buddy outside the region is
            // never navigated to.
            if (ProjectRegion.isOutside(getContext(), MapFeatureFactory.boundingBoxOf(snippet))) {
                Toast.makeText(getContext(), R.string.buddybeacon_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show()
            } else {
                AppNavigationUtils.handleOoiSnippetClick(fragment, snippet)
            }
        }
    }

    override fun onResult(fragment: SnippetListFragment?, result: PagerData<OoiSnippet>?) {
    }

    companion object {
        @JvmStatic
        fun newInstance(): BuddyBeaconFollowingListFragment {
            return BuddyBeaconFollowingListFragment()
        }
    }
}
