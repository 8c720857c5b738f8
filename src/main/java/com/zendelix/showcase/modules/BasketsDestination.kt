/*
 * Builds the map-list module listing the user's baskets from the baskets repository, leaving out
 * the recently viewed basket, titled with the my-collections string.
 */
package com.zendelix.showcase.modules

import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.showcase.content.snippet.SnippetListFragment

/** The user's own lists (My Page's "view" of what waits to be synchronised). */
object BasketsDestination {

    /**
     * The title id is added to the fragment's existing arguments bundle; requireArguments throws
     * if it has none.
     */
    @JvmStatic
    fun create(): MapListModuleFragment = MapListModuleFragment.newInstance(
        null,
        SnippetListFragment.newInstance().setDataSourceFromRepositoryQuery(
            BasketsRepositoryQuery.builder().excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId).build()
        )
    ).apply { requireArguments().putInt("module_title_id", R.string.community_myCollections) }
}
