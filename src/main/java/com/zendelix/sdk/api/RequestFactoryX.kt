package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.transform
import com.zendelix.sdk.objects.community.authentication.Session

object RequestFactoryX {

    /** The headers that make a request carry the user's [token]. */
    @JvmStatic
    fun createHeaders(token: String?): MutableMap<String, String> =
        if (token == null) mutableMapOf() else mutableMapOf("Authorization" to "Bearer $token")

    /**
     * The request [generator] makes with the user's session (after an auto-login), or with null
     * when no user can be logged in.
     */
    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(oa: OAX, generator: (Session?) -> BaseRequest<T>): BaseRequest<T> =
        CommunityUserApi(oa, oa.configuration).autoLogin().chainOptional { result ->
            generator(result?.takeIf { it.isSuccess }?.session)
        }

    /**
     * The request [generator] makes with the user's session (after an auto-login), as a
     * [CommunityResult]: [CommunityResult.Error.NOT_LOGGED_IN] without a session, null when the
     * request fails.
     */
    @JvmStatic
    fun <T> createCommunityRequest(oa: OAX, generator: (Session) -> BaseRequest<out T>): BaseRequest<CommunityResult<T>> =
        createOptionalSessionBasedRequest(oa) { session ->
            if (session == null) RequestFactory.createResultRequest(CommunityResult<T>(null, CommunityResult.Error.NOT_LOGGED_IN))
            else generator(session).transform { CommunityResult<T>(it, null) }
        }
}
