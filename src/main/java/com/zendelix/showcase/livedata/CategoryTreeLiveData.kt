/*
 * Supplies one CategoryTree to observers, choosing the loader from the DataSource given at
 * construction. forceRefresh sends FAVORED_SPORTS to platform data and the two routing entries to
 * the routing loader with TOUR or TRACK. Every other entry goes through asOoiType to the category
 * loader. Each async result is written to value, and a null source clears value without loading.
 * Favored sports arrive as a list, so onFavoredSports wraps them in a single tree before
 * publishing.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class CategoryTreeLiveData(
    application: Application,
    dataSource: DataSource?,
) : OALiveData<CategoryTree>(application, null) {

    enum class DataSource {
        FAVORED_SPORTS,
        ROUTING_TOUR_TREE,
        ROUTING_TRACK_TREE,
        EVENT_TREE,
        OFFER_TREE,
        STORY_TREE,
        LITERATURE_TREE,
        TOUR_TREE,
        TRACK_TREE,
        POI_TREE,
        GASTRONOMY_TREE,
        HUT_TREE,
        LODGING_TREE,
        SKIRESORT_TREE,
        CONDITION_TREE,
        FACILITY_TREE;

        /**
         * Maps each entry to the OoiType its tree belongs to. ROUTING_TOUR_TREE and TOUR_TREE both
         * give TOUR, and the two track entries both give TRACK, so this mapping cannot be reversed
         * for those entries. FAVORED_SPORTS has no type and gives null.
         */
        fun asOoiType(): OoiType? {
            return when (this) {
                FAVORED_SPORTS -> null
                TOUR_TREE -> OoiType.TOUR
                ROUTING_TOUR_TREE -> OoiType.TOUR
                TRACK_TREE -> OoiType.TRACK
                ROUTING_TRACK_TREE -> OoiType.TRACK
                POI_TREE -> OoiType.POI
                GASTRONOMY_TREE -> OoiType.GASTRONOMY
                LODGING_TREE -> OoiType.LODGING
                EVENT_TREE -> OoiType.EVENT
                OFFER_TREE -> OoiType.OFFER
                STORY_TREE -> OoiType.STORY
                LITERATURE_TREE -> OoiType.LITERATURE
                HUT_TREE -> OoiType.HUT
                FACILITY_TREE -> OoiType.FACILITY
                SKIRESORT_TREE -> OoiType.SKIRESORT
                CONDITION_TREE -> OoiType.CONDITION
            }
        }
        companion object {
            @JvmStatic
            fun from(ooiType: OoiType): DataSource? {
                return when (ooiType) {
                    OoiType.TOUR -> TOUR_TREE
                    OoiType.TRACK -> TRACK_TREE
                    OoiType.POI -> POI_TREE
                    OoiType.GASTRONOMY -> GASTRONOMY_TREE
                    OoiType.LODGING -> LODGING_TREE
                    OoiType.EVENT -> EVENT_TREE
                    OoiType.OFFER -> OFFER_TREE
                    OoiType.STORY -> STORY_TREE
                    OoiType.LITERATURE -> LITERATURE_TREE
                    OoiType.HUT -> HUT_TREE
                    OoiType.FACILITY -> FACILITY_TREE
                    OoiType.SKIRESORT -> SKIRESORT_TREE
                    OoiType.CONDITION -> CONDITION_TREE
                    else -> null
                }
            }
        }
    }

    val dataSource = dataSource

    override fun forceRefresh() {
        // With no source there is nothing to load, so value is cleared and observers receive null.
        if (dataSource == null) {
            value = null
            return
        }

        // The favored and routing branches each start their own load and return. Every other entry
        // falls through to the category loader below.
        when (dataSource) {
            DataSource.FAVORED_SPORTS -> {
                oa.platformData().loadFavoredSports().async(object : ResultListener<List<CategoryTree>?> {
                    override fun onResult(result: List<CategoryTree>?) {
                        onFavoredSports(result)
                    }
                })
                return
            }
            DataSource.ROUTING_TOUR_TREE -> {
                oa.routing().loadTree(OoiType.TOUR).async(object : ResultListener<CategoryTree?> {
                    override fun onResult(result: CategoryTree?) {
                        onTree(result)
                    }
                })
                return
            }
            DataSource.ROUTING_TRACK_TREE -> {
                oa.routing().loadTree(OoiType.TRACK).async(object : ResultListener<CategoryTree?> {
                    override fun onResult(result: CategoryTree?) {
                        onTree(result)
                    }
                })
                return
            }
            else -> {}
        }

        // For example, POI_TREE gives OoiType.POI, which is then passed to the category loader.
        val ooiType = dataSource.asOoiType()
        if (ooiType == null) {
            value = null
            return
        }

        oa.category().loadTree(ooiType).async(object : ResultListener<CategoryTree?> {
            override fun onResult(result: CategoryTree?) {
                onTree(result)
            }
        })
    }

    private fun onFavoredSports(categories: List<CategoryTree>?) {
        // The list is wrapped in a synthetic tree with an empty id and title and the TOUR type, so
        // observers get the same CategoryTree type as from the other sources. A null list
        // publishes null instead of an empty tree.
        val categoryTree = if (categories != null) {
            CategoryTree.builder()
                .id("")
                .ooiType(OoiType.TOUR)
                .title("")
                .categories(categories)
                .build()
        } else {
            null
        }

        value = categoryTree
    }

    /**
     * Used by both the routing and category loaders, so a null result from either clears value.
     */
    private fun onTree(categoryTree: CategoryTree?) {
        value = categoryTree
    }
}
