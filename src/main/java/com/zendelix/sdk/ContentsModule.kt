/*
 * Declares requests that load objects by id, each kind both as snippets and in full, mostly in
 * list form with caching options. Two sub-modules hang off it: the availability of one object, and
 * related content found from a query, which returns ids or pages of objects. Its DataSource only
 * carries the related-content source that a Configuration can set ahead of the server. Each
 * related source receives its successor, so sources can form a chain.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Objects by id, as snippets or in full, and what relates to them. Null caching options stand for
 * the module's default ones.
 */
@JvmSuppressWildcards
interface ContentsModule : BaseModule {

    /**
     * Only some calls have a form without caching options; region snippets and users have no form
     * that takes them at all.
     */
    fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet>
    fun loadOoiSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>>
    fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>>
    fun loadOoi(id: String): BaseRequest<OoiDetailed>

    /** The type, when known, lets the object be found among the user's own unsynced content. */
    fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>
    /**
     * The typed list calls return the concrete class of each kind (tours, conditions, comments,
     * baskets and avalanche reports) rather than the base types above.
     */
    fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<TourSnippet>>
    fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Tour>>
    fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<ConditionSnippet>>
    fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Condition>>
    fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<CommentSnippet>>
    fun loadComments(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Comment>>
    fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<BasketSnippet>>
    fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Basket>>
    fun loadRegionSnippets(ids: List<String>): BaseRequest<List<RegionSnippet>>
    fun loadUsers(ids: List<String>): BaseRequest<List<User>>
    fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReportSnippet>>
    fun loadAvalancheReports(ids: List<String>): BaseRequest<List<AvalancheReport>>
    fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReport>>

    /**
     * Each accessor returns a module that is itself a BaseModule, with its own requests.
     */
    fun availability(): AvailabilityModule
    fun related(): RelatedModule

    interface AvailabilityModule : BaseModule {
        /**
         * Lists the availabilities of one object; the type is optional and may be null.
         */
        fun loadAvailabilities(id: String, type: OoiType?): BaseRequest<List<Availability>>
    }

    /** Content related to one object: its conditions, comments, community images, ... */
    interface RelatedModule : BaseModule {
        /**
         * As with an owner's content, related content comes as one ids request or as pageable
         * snippets or full objects, each optionally with caching options.
         */
        fun findIds(query: RelatedQuery): BaseRequest<IdListResponse>
        fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
        fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed>
        fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
        fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet>
        fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

        /** A source of related ids asked before the server; [parent] is the next source, if any. */
        interface DataSource {
            // Receives the query and the caching options as passed to the module, plus parent for
            // the next source, which is null at the end of the chain.
            fun loadIds(parent: DataSource?, query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
        }
    }

    /** The sources a [Configuration] can put before the server. */
    interface DataSource {
        /**
         * Null when no related-content source is set; Configuration.contentsDataSource holds an
         * object of this type.
         */
        val relatedDataSource: RelatedModule.DataSource?
    }
}
