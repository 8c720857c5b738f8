package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.io.InputStream

/**
 * The user's profile and own content (`sync/ooi/content`, a collection per repository [type]) on the
 * server; calls without a session give [CommunityResult.Error.NOT_LOGGED_IN].
 */
interface CommunitySynchronizationModule : BaseModule {
    /** The profile's id object with its meta timestamp. */
    fun loadProfileTimestamp(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadProfile(): BaseRequest<CommunityResult<User>>
    fun updateProfile(profileJson: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<User>>>

    /** The ids of the collection with their meta timestamps. */
    fun loadContentIds(type: String): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadContents(type: String, ids: List<String>): BaseRequest<CommunityResult<List<ObjectNode>>>
    fun createContent(type: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>>
    fun updateContent(type: String, id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>>
    fun deleteContent(type: String, id: String): BaseRequest<CommunityResult<SyncAnswer<ObjectNode>>>
}

/** GPX files of tours and tracks: an object's route as GPX, a GPX file as a track. */
interface CommunityGPXModule : BaseModule {
    fun exportGPX(id: String): BaseRequest<InputStream>
    fun importGPX(gpx: ByteArray): BaseRequest<Track>
}

/** Links that share an object, and objects opened through such a link. */
interface CommunityShareModule : BaseModule {
    fun link(id: String?): BaseRequest<ShareableObject>
    fun load(id: String, type: OoiType?, shareToken: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>
}

/** Offers shown to the user. */
interface CommunityIncentivesModule : BaseModule {
    fun viewRangerBanner(): BaseRequest<CommunityResult<ViewRangerBanner?>>
}
