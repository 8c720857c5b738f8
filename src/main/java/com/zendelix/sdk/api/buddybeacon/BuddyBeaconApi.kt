/*
 * Wraps the buddybeacon endpoints as BaseRequests. Each user-bound call goes through withSession,
 * which hands the current session to a generator that builds the HTTP request with the session
 * token in its headers and wraps the answer in a CommunityResult. answer and list pick the Jackson
 * response type: a single object, or the items of a contents answer. Flags such as accepted and
 * removed are read from the JSON answer with transform. suggestUsers alone needs no session and
 * uses the UPDATE caching policy.
 */
package com.zendelix.sdk.api.buddybeacon

import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * The logged-in user's buddy beacon (`buddybeacon/...`): positions sent, the followers who may see
 * them, the public share link, and the positions of the buddies the user follows.
 */
class BuddyBeaconApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration) {

    /**
     * Not caching is this API's default policy; suggestUsers overrides it with UPDATE, and
     * fetchFollowersList passes on whatever options its caller gives.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    /**
     * Every path sits under buddybeacon; e.g. uri("followers").appendPath("remove") gives
     * buddybeacon/followers/remove below the base URI.
     */
    private fun uri(path: String): UriBuilder = getBaseUriBuilder().appendPath("buddybeacon").appendPath(path)

    /**
     * Reads a Response<T, T> and narrows it to its single result; reified T keeps the real type
     * argument inside the anonymous TypeReference at run time.
     */
    private inline fun <reified T> answer(request: Request, options: CachingOptions? = null): BaseRequest<T> =
        RequestFactory.createSingleResultRequest(createBaseRequest(request, object : TypeReference<Response<T, T>>() {}, options))

    /**
     * Reads a ContentsAnswer of T, so the request yields the answer's list of items rather than
     * one object.
     */
    private inline fun <reified T> list(request: Request, options: CachingOptions? = null): BaseRequest<List<T>> =
        createBaseRequest(request, object : TypeReference<Response<ContentsAnswer<T>, T>>() {}, options)

    /**
     * The CommunityResult carries either the data or an error; shareLink reads both.
     */
    private fun <T> withSession(generator: (Session) -> BaseRequest<out T>): BaseRequest<CommunityResult<T>> =
        RequestFactoryX.createCommunityRequest(oax, generator)

    /**
     * Token headers sent by every session-bound call here.
     */
    private fun headers(session: Session) = RequestFactoryX.createHeaders(session.token)

    /**
     * Body shared by addFollowers and removeFollowers; e.g. ids a and b give {"ids":["a","b"]}.
     */
    private fun ids(userIds: List<String>): JsonNode = ObjectMappers.getSharedMapper().valueToTree(mapOf("ids" to userIds))

    /** This device, as the messages name it. */
    fun createDeviceInfo(): DeviceInfo = DeviceInfo.builder().externalId(oax.util().uniqueDeviceId()).name(Build.MODEL).build()

    /**
     * Posts the messages as a JSON array and reports the answer's accepted flag; when the answer
     * lacks it, path yields a missing node whose asBoolean is false.
     */
    fun send(messages: List<BuddyBeaconMessage>): BaseRequest<CommunityResult<Boolean>> = withSession { session ->
        answer<JsonNode>(createHttpPost(uri("messages"), headers(session), ObjectMappers.getSharedMapper().valueToTree<JsonNode>(messages)))
            .transform { it.path("accepted").asBoolean() }
    }

    /**
     * JvmOverloads adds a no-argument overload for Java callers, which passes null options.
     */
    @JvmOverloads
    fun fetchFollowersList(cachingOptions: CachingOptions? = null): BaseRequest<CommunityResult<List<Buddy>?>> = withSession { session ->
        list<Buddy>(createHttpGet(uri("followers"), headers(session)), cachingOptions)
    }

    /** The followers after adding [userIds]. */
    fun addFollowers(userIds: List<String>): BaseRequest<CommunityResult<List<Buddy>?>> = withSession { session ->
        list<Buddy>(createHttpPost(uri("followers"), headers(session), ids(userIds)))
    }

    /**
     * Posts the ids to followers/remove and reports the removed flag, false when the answer lacks
     * it.
     */
    fun removeFollowers(userIds: List<String>): BaseRequest<CommunityResult<Boolean?>> = withSession { session ->
        answer<JsonNode>(createHttpPost(uri("followers").appendPath("remove"), headers(session), ids(userIds)))
            .transform { it.path("removed").asBoolean() }
    }

    /** The link under which others see the user's position; null while there is none. */
    fun fetchShareLink(): BaseRequest<CommunityResult<String?>> =
        shareLink { session -> answer(createHttpGet(uri("sharelink"), headers(session))) }

    /**
     * Same as fetchShareLink but with POST instead of GET; both read the url through shareLink.
     */
    fun requestShareLink(): BaseRequest<CommunityResult<String?>> =
        shareLink { session -> answer(createHttpPost(uri("sharelink"), headers(session))) }

    /**
     * Builds a new CommunityResult that keeps the error; the link is null when data is null, or
     * when url is absent or not text, since textValue gives null for non-text nodes.
     */
    private fun shareLink(generator: (Session) -> BaseRequest<JsonNode>) =
        withSession(generator).transform { CommunityResult<String?>(it.data?.path("url")?.textValue(), it.error) }

    /**
     * Counts as revoked only when the DELETE answer has no url or a JSON null url; any other url
     * value, even empty text, yields false.
     */
    fun revokeShareLink(): BaseRequest<CommunityResult<Boolean?>> = withSession { session ->
        answer<JsonNode>(createHttpDelete(uri("sharelink"), headers(session))).transform { it.path("url").isMissingNode || it.path("url").isNull }
    }

    /** The latest positions, newest first, of the buddies who let the user follow them. */
    fun fetchLocationHistory(buddyIds: List<String>): BaseRequest<CommunityResult<List<BuddyBeaconMessage>>>? = withSession { session ->
        list<BuddyBeaconMessage>(createHttpGet(uri("messages").appendQueryParameter("buddies", buddyIds.joinToString(",")), headers(session)))
    }

    /**
     * No session, so no token header; count goes as text, e.g. query an with the default count
     * gives q=an&count=10.
     */
    fun suggestUsers(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>> =
        list(createHttpGet(uri("users").appendQueryParameter("q", query.query).appendQueryParameter("count", query.count.toString())),
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
}
