/*
 * Shows a divider widget with an optional icon-font icon and an optional header title. newInstance
 * stores the item's title and icon name in the arguments. onCreateView asks the platform data for
 * an icon URL, using the name, a fixed blue colour and the screen density, then loads that URL
 * into the icon view with OAGlide. The title view becomes visible only when a title is stored.
 */
package com.zendelix.showcase.content.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.utils.Density
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment

class DividerWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder
                .inflate(R.layout.fragment_divider_widget, inflater, container)

        // The icon is requested only when an icon name is present; otherwise the icon view is left
        // untouched.
        arguments?.run {
            getString(KEY_ICON)?.also {
                // The density string goes into the icon query, so the URL asks for an icon sized
                // for this screen.
                val density = Density.fromResources(resources)
                // The URL comes from the icon name, the colour resource oa_icon_font_icon_blue and
                // the density string, built into one IconFontIconQuery.
                val iconUrl = OAX(requireContext())
                        .platformData()
                        .iconFontIconUrl(IconFontIconQuery.builder()
                                .name(it)
                                .color(ContextCompat.getColor(requireContext(), R.color.oa_icon_font_icon_blue))
                                .densityString(density.densityString())
                                .build())

                // The loader is bound to this fragment, which is named explicitly because the
                // receiver inside run is the arguments Bundle.
                OAGlide.with(this@DividerWidgetFragment)
                        .load(iconUrl)
                        .into(holder.findView(R.id.divider_widget_icon) as ImageView)
            }
        }

        (holder.findView(R.id.divider_widget_title) as TextView)
                .apply {
                    // Text and visibility change together, only for a non-null title.
                    arguments?.getString(KEY_HEADER_TITLE)?.also {
                        text = it
                        visibility = View.VISIBLE
                    }
                }

        return holder.containerView
    }

    companion object {

        private const val KEY_ICON = "icon_font_icon"
        private const val KEY_HEADER_TITLE = "header_title"

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetDividerItem): DividerWidgetFragment {
            val args = Bundle()

            args.putString(KEY_HEADER_TITLE, pageWidgetButtonItem.title)
            // Only the icon's name is stored, not the icon object, since onCreateView needs just
            // that string to build the query.
            args.putString(KEY_ICON, pageWidgetButtonItem.icon.name)

            return DividerWidgetFragment().apply {
                arguments = args
            }
        }
    }
}
