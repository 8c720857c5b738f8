/*
 * Declares requests for category trees, either for one object type or for a list of types at once,
 * each with an overload that takes optional caching options.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category trees of the object types.
 */
@JvmSuppressWildcards
interface CategoryModule : BaseModule {
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>
    fun loadTree(type: OoiType, options: CachingOptions?): BaseRequest<CategoryTree>
    fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>
    fun loadTrees(types: List<OoiType>, options: CachingOptions?): BaseRequest<List<CategoryTree>>
}
