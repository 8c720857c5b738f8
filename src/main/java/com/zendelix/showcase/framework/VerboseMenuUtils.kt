/*
 * Picks the options-menu resource for a detailed ooi and then adjusts each item of that menu.
 * getVerboseMenuResForOoiDetailed chooses a tour or track menu variant depending on whether the
 * repository utilities report the ooi as owned content, and falls back to a default menu for every
 * other type. prepareMenuItem is then applied to each inflated item: it sets visibility from the
 * matching VerboseAction and swaps icon and title to reflect download and bookmark state. Both
 * methods look up the RepositoryManager through the given context.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.MenuItem
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.livedata.OfflineMapsLiveData

/**
 * Utility for preparing the verbose options menu of an ooi.
 */
object VerboseMenuUtils {

    @JvmStatic
    fun getVerboseMenuResForOoiDetailed(context: Context, detailed: OoiDetailed): Int {
        context.let {
            // Only TOUR and TRACK return from inside this when; every other type falls through the
            // empty branch and reaches the default menu below.
            when (detailed.type) {
                OoiType.TOUR -> return if (RepositoryManager.instance(it).utils().isOwnedContent(detailed)) {
                    R.menu.ooi_verbose_menu_tour
                } else {
                    R.menu.ooi_verbose_menu_tour_not_owned
                }
                OoiType.TRACK -> return if (RepositoryManager.instance(it).utils().isOwnedContent(detailed)) {
                    R.menu.ooi_verbose_menu_track
                } else {
                    R.menu.ooi_verbose_menu_track_not_owned
                }
                else -> {
                }
            }
        }

        return R.menu.ooi_verbose_menu_default
    }

    /**
     * Sets visibility, icon and title of a verbose menu item for the given ooi.
     */
    @JvmStatic
    fun prepareMenuItem(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val repositoryManager = RepositoryManager.instance(context)
        val action = VerboseAction.fromMenuId(item.itemId)

        // An item whose id maps to no VerboseAction (a null action) or whose action reports
        // unavailable is hidden, and its enabled state always mirrors its visibility.
        item.isVisible = action?.isAvailable(context, detailed) == true
        item.isEnabled = item.isVisible

        // Icon and title are updated even when the item was just hidden; items other than download
        // and bookmark keep the icon and title from the menu resource.
        when (item.itemId) {
            R.id.ooi_menu_download -> {
                val ooiId = detailed.id
                // Download state is read from OfflineMapsLiveData by the ooi id, not from the
                // repository manager.
                if (OfflineMapsLiveData.isOoiDownloaded(context, ooiId)) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_menu_download_32dp)
                    item.setTitle(R.string.download)
                }
            }

            R.id.ooi_menu_bookmark -> {
                // The bookmarked look is shown when the baskets repository reports the ooi in any
                // basket, with the recently viewed basket's local id passed as the second
                // argument.
                if (repositoryManager.baskets.isContainedInAny(
                        detailed.id,
                        BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                    )
                ) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(R.string.button_title_bookmark)
                }
            }
        }
    }

}
