/*
 * Checks a store purchase with the server inside a community session. The request factory supplies
 * the logged-in session, and its token goes into the headers of a JSON POST to purchases/validate.
 * The JSON answer is reduced to its valid flag.
 */
package com.zendelix.sdk.api.inapppurchase

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.transform

/** Has the server check a store purchase for the logged-in user (`purchases/validate`). */
class InAppPurchasesApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration) {

    /**
     * Only the network is asked, so each validation reaches the server.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    /** Data true when the server accepts the purchase for the user. */
    fun validatePurchase(sku: String, orderId: String?, purchaseToken: String, identifier: String?, subscription: Boolean): BaseRequest<CommunityResult<Boolean?>> =
        RequestFactoryX.createCommunityRequest(oax) { session ->
            val body = ObjectMappers.getSharedMapper().valueToTree<JsonNode>(mapOf("sku" to sku, "orderId" to orderId,
                "purchaseToken" to purchaseToken, "identifier" to identifier, "subscription" to subscription))
            // With Jackson, path returns a missing node when the answer has no valid field, and
            // asBoolean then gives false; the text "true" also reads as true.
            RequestFactory.createSingleResultRequest(createBaseRequest(
                createHttpPost(getBaseUriBuilder().appendPath("purchases").appendPath("validate"), RequestFactoryX.createHeaders(session.token), body),
                object : TypeReference<Response<JsonNode, JsonNode>>() {}, null)).transform { it.path("valid").asBoolean() }
        }
}
