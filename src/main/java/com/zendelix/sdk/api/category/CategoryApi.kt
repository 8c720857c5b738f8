/*
 * Loads category trees for one or more OOI types with a single GET to "<base>/category/tree", with
 * the types joined into one "type" parameter. Loading a single tree reuses the list path and keeps
 * one result. Every list request gets a caching tag made of the class name and the joined raw type
 * values, so different type lists get different tags. The defaults allow a day of staleness with
 * background updates.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CategoryModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CategoryApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    /**
     * Built anew on each access by the getter; 24 * 60 * 60 gives 86400 seconds.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(24 * 60 * 60)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, null)
    }

    override fun loadTree(type: OoiType, options: CachingOptions?): BaseRequest<CategoryTree> {
        // Wraps the one-element list request so the caller gets one CategoryTree.
        return RequestFactory.createSingleResultRequest(
            loadTrees(listOf(type), options)
        )
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, null)
    }

    override fun loadTrees(types: List<OoiType>, options: CachingOptions?): BaseRequest<List<CategoryTree>> {
        // An empty list gets an already-built empty result and sends no HTTP request.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest<List<CategoryTree>>(emptyList())
        }

        // Caller options replace the defaults completely; the tag below is added in either case.
        val optionsBuilder = options?.newBuilder() ?: defaultCachingOptions.newBuilder()

        // Types with raw values "a" and "b" give the tag
        // "com.zendelix.sdk.api.category.CategoryApi:a,b"; list order is kept, so "b,a" gives a
        // different tag.
        val tag = this.javaClass.name + ":" +
                UriBuilder.joinTokens(",", types, { ooiType: OoiType -> ooiType.mRawValue })

        val request = createCategoryRequest(types)

        return createBaseRequest(
            request,
            object : TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {},
            optionsBuilder.tag(tag).build()
        )
    }

    /**
     * Uses the same comma join as the tag, so the example types give "category/tree?type=a,b".
     */
    private fun createCategoryRequest(types: List<OoiType>): Request {
        val builder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter(
                "type",
                UriBuilder.joinTokens(",", types, { t: OoiType -> t.mRawValue })
            )

        return createHttpGet(builder)
    }

}
