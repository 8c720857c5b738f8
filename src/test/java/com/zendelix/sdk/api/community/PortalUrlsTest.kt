/*
 * Follows the community portal pages whose URLs an OAX community module builds, fetching them with
 * a plain OkHttpClient the way a browser would. page sends a GET, or a POST with form fields when
 * a map is given, and returns the status code and body. The tests register and activate an account
 * through a mailed token, reset a lost password, and check that pages for a logged-in user carry
 * its token.
 */
package com.zendelix.sdk.api.community

import android.content.Context
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.standin.CommunityServices
import com.zendelix.standin.StandInServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PortalUrlsTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val client = OkHttpClient()

    @Before
    fun setUp() {
        server.reset()
        // Each test starts with OA.sharedConfiguration set to null, so no value assigned to that
        // field earlier is left over.
        OA.sharedConfiguration = null
    }

    private fun page(url: String, form: Map<String, String>? = null): Pair<Int, String> {
        val request = Request.Builder().url(url).apply {
            form?.let { post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
        }.build()
        // use closes the response once the body has been read.
        return client.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    @Test
    fun registrationActivatesTheAccountThroughTheMailedLink() {
        val community = OAX(context).communityX()
        val url = community.getRegistrationUrl(false, true, setOf(SingleSignOnProvider.APPLE, SingleSignOnProvider.GOOGLE))
        // The URL doubles as the failure message, so a mismatch shows the address that was built.
        assertTrue(url, url.startsWith("https://${server.host()}/alpportal/en/community/register.html?"))
        val (_, html) = page(url)
        // The Google button must come before the Apple one even though the set lists Apple first.
        // A missing Google button gives -1, which falls outside the range.
        assertTrue(html.indexOf("sso-google") in 0 until html.indexOf("sso-apple"))
        assertEquals(200, page(url, mapOf("username" to "dora", "email" to "dora@lindtal.example", "password" to "arnika")).first)
        // Registering the same username again answers 409, and exactly one activation mail
        // remains.
        assertEquals(409, page(url, mapOf("username" to "dora", "email" to "dora@lindtal.example", "password" to "arnika")).first)
        val mail = CommunityServices.mails(server).single()
        assertEquals("NOT_ACTIVATED", community.user().login("dora", "arnika").sync()!!.type.name)
        // Until the mailed token is opened on activate.html, login reports NOT_ACTIVATED.
        assertEquals(200, page(server.url("/alpportal/en/community/activate.html?token=${mail.token()}")).first)
        assertEquals("SUCCESS", community.user().login("dora", "arnika").sync()!!.type.name)
    }

    @Test
    fun aLostPasswordIsResetThroughTheMailedLink() {
        val community = OAX(context).communityX()
        assertEquals(200, page(community.getLostPasswordUrl(true), mapOf("username" to "anna")).first)
        // single with kind password picks the reset mail and fails unless there is exactly one.
        val token = CommunityServices.mails(server).single { it.kind() == "password" }.token()
        val resetUrl = community.getResetPasswordUrl(false, token)
        assertTrue(page(resetUrl).second.contains("anna"))
        assertEquals(200, page(resetUrl, mapOf("password" to "bergföhre")).first)
        assertEquals("WRONG_PASSWORD", community.user().login("anna", "alpenrose").sync()!!.type.name)
        assertEquals("SUCCESS", community.user().login("anna", "bergföhre").sync()!!.type.name)
        // After a successful reset the same link answers 404, so each reset token works once.
        assertEquals(404, page(resetUrl).first)
    }

    @Test
    fun pagesForTheLoggedInUserCarryItsToken() {
        val community = OAX(context).communityX()
        // Logged out, the merge page shows a form. After login the same URL names bernd, so the
        // merge URL picks up the current session.
        assertTrue(page(community.getViewrangerMergeUrl(false, "vr-1", false, null).sync()!!).second.contains("<form"))
        val token = community.user().login("bernd", "edelweiss").sync()!!.session.token
        assertTrue(page(community.getViewrangerMergeUrl(false, "vr-1", false, null).sync()!!).second.contains("Link it to bernd"))
        assertTrue(page(community.getOnBoardingUrl(false, token)).second.contains("Welcome, bernd"))
        // The on-boarding page reads the token from its URL and answers 401 for a token the server
        // does not know.
        assertEquals(401, page(community.getOnBoardingUrl(false, "unknown")).first)
    }
}
