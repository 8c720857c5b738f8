/*
 * Builds one FragmentTransaction that adds a fragment for each page widget item to a LinearLayout
 * container, with divider fragments and ad banner fragments placed between them. Both public
 * overloads pass their arguments to the private worker. The worker turns each item into a fragment
 * through FragmentCreatorAction, a visitor that the item calls back through apply. An item whose
 * tag is already registered in the FragmentManager is skipped, so repeated calls add only what is
 * missing. The transaction is returned without being committed, so the caller must commit it.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.widgets.ButtonWidgetFragment
import com.zendelix.showcase.content.widgets.DividerWidgetFragment
import com.zendelix.showcase.content.widgets.StaticMapWidgetFragment
import com.zendelix.showcase.content.widgets.TeaserFragments
import com.zendelix.showcase.framework.AdViewHelper.BannerType
import com.zendelix.showcase.framework.AdmobFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.DividerFragment

object PageWidgetsHelper {

    /**
     * Container-id overload: it always starts a new transaction and passes isDiscover as false, so
     * any ads use the EXTERNAL banner type.
     */
    @JvmStatic
    fun createTransaction(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        linearLayoutId: Int,
        fragmentTagPrefix: String?
    ): FragmentTransaction {
        return createTransaction(
            context,
            items,
            fragmentManager,
            null,
            linearLayoutId,
            fragmentTagPrefix,
            false
        )
    }

    /**
     * Only the layout's id is used, as the container for every added fragment.
     */
    @JvmStatic
    fun createTransaction(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        reuseTransaction: FragmentTransaction?,
        linearLayout: LinearLayout,
        fragmentTagPrefix: String,
        isDiscover: Boolean?
    ): FragmentTransaction {
        return createTransaction(
            context,
            items,
            fragmentManager,
            reuseTransaction,
            linearLayout.id,
            fragmentTagPrefix,
            isDiscover
        )
    }

    private fun createTransaction(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        reuseTransaction: FragmentTransaction?,
        linearLayoutId: Int,
        fragmentTagPrefix: String?,
        isDiscover: Boolean?
    ): FragmentTransaction {
        // Passing reuseTransaction lets a caller collect several widget lists into one commit.
        val transaction: FragmentTransaction = reuseTransaction ?: fragmentManager.beginTransaction()
        // Ads are numbered 1, 2, 3 in the order they are added, because the counter only advances
        // when an ad is actually added.
        var adCount = 1
        for (i in items.indices) {
            val item = items[i]
            // With prefix "home" and index 2 the tag is "home_2", and with a null prefix it is
            // "2". Two lists sharing a prefix on the same manager would therefore match each
            // other's tags.
            val fragmentTag = if (fragmentTagPrefix != null) "${fragmentTagPrefix}_${i}" else i.toString()
            val currentFragment = fragmentManager.findFragmentByTag(fragmentTag)

            // An existing tag skips the divider, the widget and the ad slot for that index
            // together.
            if (currentFragment == null) {
                val fragment = createFragment(item)

                // don't add a divider directly after a text widget
                if (i == 0 || items[i - 1].type != PageWidgetItem.Type.TEXT) {
                    // Dividers get 64 top margin, 16 bottom margin, no indent and are not full
                    // width. One is added before the widget even when that widget's fragment turns
                    // out to be null.
                    val configuration = DividerConfiguration.builder()
                        .setTopMargin(64)
                        .setFullWidth(false)
                        .setBottomMargin(16)
                        .setIndent(0)
                        .build(context)

                    // Dividers and ads are added without a tag, so the tag check above never sees
                    // them. Only the widget's tag decides whether its index is skipped.
                    val dividerFragment = DividerFragment.newInstance(configuration)
                    transaction.add(
                        linearLayoutId,
                        dividerFragment,
                    )
                }

                // createFragment can return null. In that case only the divider and a possible ad
                // are added for this index.
                if (fragment != null) {
                    transaction.add(
                        linearLayoutId,
                        fragment,
                        fragmentTag,
                    )
                }

                // An ad follows each third item: indices 2, 5 and 8 get ads 1, 2 and 3. A skipped
                // index does not advance adCount, so ad numbers can shift on later calls.
                if ((i + 1) % 3 == 0) {
                    // A null isDiscover is treated like false.
                    val bannerType = if (isDiscover == true) BannerType.DISCOVER else BannerType.EXTERNAL
                    val admobFragment = AdmobFragment.newInstance(bannerType, adCount++)
                    transaction.add(linearLayoutId, admobFragment)
                }
            }
        }
        return transaction
    }

    /**
     * The item picks the matching handle overload, which stores its fragment in the action. If no
     * handler runs, the result stays null.
     */
    private fun createFragment(item: PageWidgetItem): BaseFragment? {
        val action = FragmentCreatorAction()
        item.apply(action)
        return action.fragment
    }

    private class FragmentCreatorAction : PageWidgetItemAction {

        var fragment: BaseFragment? = null

        /**
         * The single image is wrapped into a collection so the same slider fragment can serve both
         * image items and text items.
         */
        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image), 5
            )
        }

        /**
         * Text items reuse the slider fragment with a null image list, so only the title and HTML
         * text are passed.
         */
        override fun handle(textItem: PageWidgetTextItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                textItem.title,
                textItem.htmlText,
                null
            )
        }

        override fun handle(datalistItem: PageWidgetDatalistItem) {

            // layout type ids as expected by the snippet list builder
            val layoutType: Int
            val headerColor: Int
            val orientation: Int
            val showHeader: Boolean
            val showAllButton: Boolean
            val nestedScrollingEnabled: Boolean

            // A list with exactly one data id ignores the appearance setting. It uses layout 9
            // with a gray background, no header, the show-all button and no nested scrolling.
            if (datalistItem.dataIds.size == 1) {
                layoutType = 9
                headerColor = R.color.oa_gray_e7
                orientation = 0
                showHeader = false
                showAllButton = true
                nestedScrollingEnabled = false
            } else {
                // Any appearance not named below, including a null one, falls back to layout 5.
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER,
                    PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        layoutType = 3
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        layoutType = 6
                    }
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        layoutType = 10
                    }
                    PageWidgetDatalistItem.Appearance.SINGLE_SLIDER,
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET -> {
                        layoutType = 7
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        layoutType = 8
                    }
                    else -> {
                        layoutType = 5
                    }
                }
                // -1 is passed as the background resource id whenever the list has more than one
                // id.
                headerColor = -1
                // only list snippets use orientation 1
                orientation = if (datalistItem.appearance == PageWidgetDatalistItem.Appearance.LIST_SNIPPET) 1 else 0
                showAllButton = false
                // Sliding appearances scroll nested and hide the header. For example, FLAT_SNIPPET
                // with three ids gives layout 8, orientation 0, nested scrolling true and no title
                // or subtitle.
                nestedScrollingEnabled = datalistItem.appearance == PageWidgetDatalistItem.Appearance.SINGLE_SLIDER ||
                    datalistItem.appearance == PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET ||
                    datalistItem.appearance == PageWidgetDatalistItem.Appearance.FLAT_SNIPPET
                showHeader = !nestedScrollingEnabled
            }

            // Item snapping is on only when orientation is nonzero, which happens only for
            // LIST_SNIPPET with more than one id.
            fragment = SnippetGalleryFragment.builder()
                .setHeaderTitle(if (showHeader) datalistItem.title else null)
                .setHeaderSubtitle(if (showHeader) datalistItem.htmlText else null)
                .setBackgroundColorResId(headerColor)
                .setShowButton(showAllButton)
                .setBundleSource(
                    SnippetListFragment.newInstance()
                        .setMode(layoutType)
                        .setItemSnappingEnabled(orientation != 0)
                        .setNestedScrollingEnabled(nestedScrollingEnabled)
                        .setDataSourceFromList(CollectionUtils.asIdList(datalistItem.dataIds))
                        .setOrientation(orientation)
                )
                .build()
        }

        /**
         * The teaser, map, divider and button items each pass their whole item to their own
         * fragment factory and store what it returns.
         */
        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserFragments.create(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.newInstance(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.newInstance(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.newInstance(pageWidgetButtonItem)
        }
    }
}
