package com.zendelix.sdk.api.community

import android.content.Context
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.standin.StandInServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestDelegatesTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * network adds nothing of its own, so any change the routes see comes from the wrapping
     * delegate.
     */
    private val network = object : RequestDelegate {
        override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions) =
            requestHandler.request(request, cachingOptions)
    }
    private val noCache = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    @Before
    fun setUp() {
        server.reset()
        OA.sharedConfiguration = null
        // The second path accepts any kind segment, so it also echoes requests that a delegate
        // rewrote away from project.
        for (path in listOf("/test/delegates/headers", "/api/v2/{kind}/{project}/contentsTest/{id}")) {
            server.route("GET", path) { ex ->
                ex.json(200, mapOf("path" to ex.path(), "orgId" to ex.query("orgId"), "authorization" to ex.header("Authorization")))
            }
        }
    }

    private fun oax(delegate: RequestDelegate, credentials: String? = null) =
        OAX(context, OAX(context).configuration.newBuilder()
            .apiServer(Configuration.ApiServer.other(server.host()), credentials).requestDelegate(delegate).build())

    private fun get(oa: OAX, path: String) = oa.util().tileList(server.url(path).toHttpUrl(), noCache).sync()!!

    @Test
    fun matchedRequestsCarryTheUserToken() {
        // The predicate limits the user token to paths under /test/delegates/.
        val oa = oax(TokenRequestDelegate(network) { it.url.encodedPath.startsWith("/test/delegates/") }, "Basic c3RhbmRpbjpzdGFuZGlu")
        assertEquals("Basic c3RhbmRpbjpzdGFuZGlu", get(oa, "/test/delegates/headers")["authorization"].asText())
        val token = oa.communityX().user().login("anna", "alpenrose").sync()!!.session.token
        // Once logged in, the bearer token is appended to the configured credentials after a
        // comma. The contents path is outside the predicate, so it keeps only the credentials.
        assertEquals("Basic c3RhbmRpbjpzdGFuZGlu,Bearer $token", get(oa, "/test/delegates/headers")["authorization"].asText())
        assertEquals("Basic c3RhbmRpbjpzdGFuZGlu", get(oa, "/api/v2/project/api-mountnpass/contentsTest/1?key=MOUNTNPASS-LOCAL")["authorization"].asText())
        // the server takes the token of such a request as the user's
        assertEquals(LoginResult.Type.SUCCESS, oa.communityX().user().autoLogin(true).sync()!!.type)
    }

    @Test
    fun cmsRequestsGoToTheCmsPathsOfTheUsersOrganisation() {
        val oa = oax(CmsRequestDelegate(network))
        val loggedOut = get(oa, "/api/v2/project/api-mountnpass/contentsTest/7?key=MOUNTNPASS-LOCAL")
        // The delegate rewrites project to cms in the path, and without a login no orgId is added.
        assertEquals("/api/v2/cms/api-mountnpass/contentsTest/7", loggedOut["path"].asText())
        assertNull(loggedOut["orgId"].textValue())
        // the log-in itself goes to the CMS form (a 404 there would be a network error)
        assertEquals(LoginResult.Type.SUCCESS, oa.communityX().user().login("bernd", "edelweiss").sync()!!.type)
        // An orgId already present in the URL is kept, so 9 reaches the server.
        val loggedIn = get(oa, "/api/v2/project/api-mountnpass/contentsTest/7?key=MOUNTNPASS-LOCAL&orgId=9")
        assertEquals("9", loggedIn["orgId"].asText())
        // Without one, the logged-in account's organisation id, 501 here, is added.
        assertEquals("501", get(oa, "/api/v2/project/api-mountnpass/contentsTest/7?key=MOUNTNPASS-LOCAL")["orgId"].asText())
        // Paths outside the API pattern pass through unchanged.
        assertEquals("/test/delegates/headers", get(oa, "/test/delegates/headers")["path"].asText())
    }
}
