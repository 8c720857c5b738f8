/*
 * Shows a map widget made of a static map image, an optional title and a text block. newInstance
 * stores the item's own id, title, HTML text and its data ids as a String array. onCreateView
 * loads a static map image for the item id and, when the id array is present, makes the image
 * clickable. A click opens a MapListModuleFragment with map and list tabs. It carries the same
 * title and a snippet list filled from those ids.
 */
package com.zendelix.showcase.content.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment.NavigationItem

class StaticMapWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder
                .inflate(R.layout.fragment_static_map_widget, inflater, container)

        // This one image view both shows the map and receives the click.
        val staticMap = holder.findView(R.id.static_map_fragment_image) as ImageView

        // The map image is built from the single item id; with no id the image view is left empty.
        arguments?.getString(KEY_OOI_ID)?.also {
            OAGlide.with(this)
                .load(StaticMapImage.builder(it).build())
                .into(staticMap)
        }

        // The title is kept in a local so the click listener can pass it to the map list; it stays
        // null when no title was stored.
        var headerTitle: String? = null
        arguments?.getString(KEY_HEADER_TITLE)?.also {
            headerTitle = it
            (holder.findView(R.id.static_map_fragment_title) as TextView).apply {
                visibility = View.VISIBLE
                TextViewUtils.setText(this, it)
            }
        }

        // The click listener is attached only when the id array exists, so without it tapping the
        // map does nothing.
        arguments?.getStringArray(KEY_OOI_ID_LIST)?.also { dataIds ->
            staticMap.setOnClickListener {
                // The module gets the title, false, the MAP and LIST tabs in that order, and a
                // snippet list with the bookmark menu whose data comes from the stored ids.
                fragmentNavigator.navigateTo(
                    MapListModuleFragment.newInstance(
                        headerTitle,
                        false,
                        arrayOf(NavigationItem.MAP, NavigationItem.LIST),
                        SnippetListFragment.newInstance()
                            .setActionMenus(R.menu.bookmark_menu)
                            .setDataSourceFromList(dataIds.toList())
                    ), null
                )
            }
        }

        (holder.findView(R.id.static_map_fragment_text) as TextView)
                .apply {
                    TextViewUtils.setText(this, arguments?.getString(KEY_TEXT))
                }

        return holder.containerView
    }

    companion object {

        private const val KEY_HEADER_TITLE = "header_title"
        private const val KEY_TEXT = "text"
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_OOI_ID_LIST = "ooi_id_list"

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetMapItem): StaticMapWidgetFragment {
            val args = Bundle()

            args.putString(KEY_HEADER_TITLE, pageWidgetButtonItem.title)
            args.putString(KEY_TEXT, pageWidgetButtonItem.htmlText)
            args.putString(KEY_OOI_ID, pageWidgetButtonItem.id)
            // The data ids pass through CollectionUtils.asIdList and are stored as a String array,
            // which onCreateView reads back with getStringArray.
            args.putStringArray(KEY_OOI_ID_LIST, CollectionUtils.asIdList(pageWidgetButtonItem.dataIds).toTypedArray())

            return StaticMapWidgetFragment()
                .apply {
                    arguments = args
                }
        }
    }
}
