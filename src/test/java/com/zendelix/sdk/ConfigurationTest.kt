/*
 * Checks how the SDK gets its configuration under Robolectric: from the application manifest, as
 * null when the manifest has no meta-data, and from a configuration built in code. Each test
 * instance starts a StandInServer. setUp adds a route that echoes back the User-Agent and
 * Authorization headers it received, so the last test can read what the SDK really sent.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.standin.StandInServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts with OA.sharedConfiguration set to null, so no value assigned to that
        // field in an earlier test is left over.
        OA.sharedConfiguration = null
        server.route("GET", "/test/configuration/headers") { ex ->
            ex.json(200, mapOf("userAgent" to ex.header("User-Agent"), "authorization" to ex.header("Authorization")))
        }
    }

    @Test
    fun theManifestConfiguresTheSdkForTheStandInServer() {
        val configuration = OAX(context).configuration
        assertEquals("api-mountnpass", configuration.projectId)
        assertEquals("MOUNTNPASS-LOCAL", configuration.apiKey)
        assertTrue(configuration.apiServer.isOther)
        assertEquals(server.host(), configuration.apiServer.value)
        assertEquals(server.host(), configuration.serviceHost)
        assertEquals(LoginResult.Type.WRONG_PASSWORD, CommunityUserApi(OAX(context), configuration).login("anna", "-").sync()!!.type)
    }

    @Test
    fun aManifestWithoutMetaDataGivesNoConfiguration() {
        // Robolectric's mutable package info lets the test remove the application meta-data, which
        // is the case where ManifestReader.getConfiguration returns null.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData = null
        assertNull(ManifestReader.getConfiguration(context))
    }

    @Test
    fun aConfigurationSetsTheServerAndTheHeaders() {
        // The second argument of apiServer is a credential string. The headers route later
        // receives it as the Authorization header.
        val configuration = Configuration.builder().projectId("api-mountnpass").apiKey("MOUNTNPASS-LOCAL")
            .apiServer(Configuration.ApiServer.other(server.host()), "Basic c3RhbmRpbjpzdGFuZGlu")
            .userAgent("Mountnpass-Test/1.0")
            .build()
        val oa = OAX(context, configuration)
        assertEquals(LoginResult.Type.SUCCESS, CommunityUserApi(oa, configuration).login("bernd", "edelweiss").sync()!!.type)
        // tileList serves here as a plain GET that returns the JSON body as a node, with caching
        // turned off for this request.
        val headers = oa.util().tileList(server.url("/test/configuration/headers").toHttpUrl(),
            CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()).sync()!!
        assertEquals("Mountnpass-Test/1.0", headers["userAgent"].asText())
        assertEquals("Basic c3RhbmRpbjpzdGFuZGlu", headers["authorization"].asText())
    }
}
