package com.zendelix.showcase.content.widgets

import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.framework.BaseFragment

/**
 * Creates the widget of a teaser item: its title and text.
 */
object TeaserFragments {

    @JvmStatic
    fun create(item: PageWidgetTeaserItem): BaseFragment = ImageSliderFragment.newInstance(true, item.title, item.htmlText, null)
}
