/*
 * Declares the requests for an owner's content, selected by a content query. For each kind
 * (generic objects, tours, conditions, comments and baskets), the ids come back as one request and
 * the snippets or detailed objects as pageable requests. Every call has an overload that also
 * takes caching options, which may be null. The typed query classes select the typed calls, whose
 * results are typed snippets and objects instead of the generic ones. A Configuration can place a
 * chain of data sources before the server to supply ids.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.BasketsContentQuery
import com.zendelix.sdk.api.community.CommentsContentQuery
import com.zendelix.sdk.api.community.ConditionsContentQuery
import com.zendelix.sdk.api.community.ContentQuery
import com.zendelix.sdk.api.community.ToursContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * The content of an owner (a user, an organisation, ...): ids first, then the objects.
 */
@JvmSuppressWildcards
interface CommunityModule : BaseModule {

    /**
     * In the generic calls the results may mix object kinds, so snippets and full objects come as
     * the base types OoiSnippet and OoiDetailed.
     */
    fun loadIds(query: ContentQuery): BaseRequest<IdListResponse>
    fun loadIds(query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet>
    fun loadOoiSnippets(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed>
    fun loadOois(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
    /**
     * From here on, each kind has the same three calls (ids, snippets and full objects), and each
     * call takes that kind's own query class.
     */
    fun loadTourIds(toursContentQuery: ToursContentQuery): BaseRequest<IdListResponse>
    fun loadTourIds(toursContentQuery: ToursContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadTourSnippets(toursContentQuery: ToursContentQuery): PageableRequest<TourSnippet>
    fun loadTourSnippets(toursContentQuery: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>
    fun loadTours(toursContentQuery: ToursContentQuery): PageableRequest<Tour>
    fun loadTours(toursContentQuery: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<Tour>
    fun loadConditionIds(conditionsContentQuery: ConditionsContentQuery): BaseRequest<IdListResponse>
    fun loadConditionIds(conditionsContentQuery: ConditionsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadConditionSnippets(conditionsContentQuery: ConditionsContentQuery): PageableRequest<ConditionSnippet>
    fun loadConditionSnippets(conditionsContentQuery: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet>
    fun loadConditions(conditionsContentQuery: ConditionsContentQuery): PageableRequest<Condition>
    fun loadConditions(conditionsContentQuery: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Condition>
    fun loadCommentIds(commentsContentQuery: CommentsContentQuery): BaseRequest<IdListResponse>
    fun loadCommentIds(commentsContentQuery: CommentsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadCommentSnippets(commentsContentQuery: CommentsContentQuery): PageableRequest<CommentSnippet>
    fun loadCommentSnippets(commentsContentQuery: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet>
    fun loadComments(commentsContentQuery: CommentsContentQuery): PageableRequest<Comment>
    fun loadComments(commentsContentQuery: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Comment>
    /**
     * Baskets follow the same pattern: the id call returns an IdListResponse in one result rather
     * than a pageable request.
     */
    fun loadBasketIds(basketsContentQuery: BasketsContentQuery): BaseRequest<IdListResponse>
    fun loadBasketIds(basketsContentQuery: BasketsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadBasketSnippets(basketsContentQuery: BasketsContentQuery): PageableRequest<BasketSnippet>
    fun loadBasketSnippets(basketsContentQuery: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>
    fun loadBaskets(basketsContentQuery: BasketsContentQuery): PageableRequest<Basket>
    fun loadBaskets(basketsContentQuery: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Basket>

    /** A source of content ids asked before the server ([Configuration]); [next] is the next source. */
    interface DataSource {
        // A source receives the rest of the chain as next, which is null at its end, and returns
        // the ids request itself. Whether it answers alone, passes the query on or merges both is
        // up to the implementation.
        fun loadIds(next: DataSource?, query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
