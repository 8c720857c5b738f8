/*
 * Tests CommunityUserApi login, auto-login, logout, single sign-on and activation mails against a
 * StandInServer that is reset before each test. setUp also registers a LocalBroadcastManager
 * receiver for the UserDidLogin and UserDidLogout actions, which records each action in broadcasts
 * so tests can check which were sent and in what order. user() builds a new API on a new OAX for
 * every call, so anything one call leaves for the next has to outlive the instance.
 */
package com.zendelix.sdk.api.community

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.standin.CommunityServices
import com.zendelix.standin.StandInServer
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommunityUserApiTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val broadcasts = mutableListOf<String>()

    private fun user() = CommunityUserApi(OAX(context), OAX(context).configuration)

    @Before
    fun setUp() {
        server.reset()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent.action!!)
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("com.zendelix.sdk.UserDidLogin").apply {
            addAction("com.zendelix.sdk.UserDidLogout")
        })
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so idle() must run before broadcasts
     * is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun jwt(email: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"RS256"}""", """{"email":"$email"}""", "sig").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }

    @Test
    fun logInStoresTheSessionAndBroadcasts() {
        val result = user().login("anna", "alpenrose").sync()!!
        idle()
        assertEquals(LoginResult.Type.SUCCESS, result.type)
        assertEquals("1001", result.session.userId)
        assertTrue(result.session.isActive)
        assertEquals(listOf("com.zendelix.sdk.UserDidLogin"), broadcasts)
        // a new instance finds the stored session without asking the server
        val again = user()
        assertEquals("anna", again.userName)
        // The token from autoLogin equals the one from login, so the stored session is reused as
        // it was.
        assertEquals(result.session.token, again.autoLogin().sync()!!.session.token)
        assertEquals(true, again.canAutoLogin().sync())
    }

    @Test
    fun logInFailuresSayWhy() {
        assertEquals(LoginResult.Type.WRONG_PASSWORD, user().login("anna", "edelweiss").sync()!!.type)
        assertEquals(LoginResult.Type.WRONG_USERNAME, user().login("dora", "alpenrose").sync()!!.type)
        assertEquals(LoginResult.Type.NOT_ACTIVATED, user().login("clara", "enzian").sync()!!.type)
        idle()
        assertTrue(broadcasts.isEmpty())
        val offline = OAX(context, OAX(context).configuration.newBuilder()
            .apiServer(com.zendelix.sdk.Configuration.ApiServer.other("localhost:1")).build())
        assertEquals(LoginResult.Type.NETWORK_ERROR, CommunityUserApi(offline, offline.configuration).login("anna", "alpenrose").sync()!!.type)
    }

    @Test
    fun autoLoginValidatesTheTokenAndLogsOutWhenTheServerDroppedIt() {
        user().login("anna", "alpenrose").sync()
        // autoLogin(true) checks the token with the server. autoLogin() without the flag still
        // succeeds from the stored session after the reset.
        assertEquals(LoginResult.Type.SUCCESS, user().autoLogin(true).sync()!!.type)
        server.reset() // the server forgets every token
        assertEquals(LoginResult.Type.SUCCESS, user().autoLogin().sync()!!.type)
        // After the reset, the checked auto-login fails with INVALID_TOKEN and logs out, so
        // UserDidLogout follows the earlier UserDidLogin and auto-login is no longer possible.
        assertEquals(LoginResult.Type.INVALID_TOKEN, user().autoLogin(true).sync()!!.type)
        idle()
        assertEquals(listOf("com.zendelix.sdk.UserDidLogin", "com.zendelix.sdk.UserDidLogout"), broadcasts)
        assertEquals(false, user().canAutoLogin().sync())
    }

    @Test
    fun autoLoginLogsInAgainWithTheStoredPasswordWhenTheServerDroppedTheToken() {
        user().login("anna", "alpenrose").sync()
        server.reset() // the server forgets every token
        // With no checked auto-login before the reset, autoLogin(true) ends in SUCCESS and
        // auto-login stays possible.
        assertEquals(LoginResult.Type.SUCCESS, user().autoLogin(true).sync()!!.type)
        assertEquals(true, user().canAutoLogin().sync())
    }

    @Test
    fun logOutEndsTheSessionOnTheServerAndHere() {
        val token = user().login("bernd", "edelweiss").sync()!!.session.token
        assertEquals(com.zendelix.sdk.objects.community.authentication.LogoutResult.SUCCESS, user().logout().sync())
        idle()
        assertEquals(listOf("com.zendelix.sdk.UserDidLogin", "com.zendelix.sdk.UserDidLogout"), broadcasts)
        // The token is gone from the server's token map too, not only from this side.
        assertFalse(CommunityServices.tokens(server).containsKey(token))
        assertEquals(false, user().canAutoLogin().sync())
        assertNull(user().userName)
    }

    @Test
    fun singleSignOnFindsOrCreatesTheAccountOfTheProviderToken() {
        // The email inside the token selects an existing account; this address maps to user 1002.
        val bernd = user().singleSignOnLogin(SingleSignOnProvider.GOOGLE, jwt("bernd@lindtal.example")).sync()!!
        assertEquals("1002", bernd.session.userId)
        assertEquals("bernd", bernd.session.username)
        // Passing false for an unknown email gives WRONG_USERNAME. With the default, the same
        // email creates the account eva, as the last two assertions show.
        assertEquals(LoginResult.Type.WRONG_USERNAME,
            user().singleSignOnLogin(SingleSignOnProvider.APPLE, jwt("eva@lindtal.example"), false).sync()!!.type)
        // A malformed token gives INVALID_TOKEN.
        assertEquals(LoginResult.Type.INVALID_TOKEN, user().singleSignOnLogin(SingleSignOnProvider.GOOGLE, "not-a-token").sync()!!.type)
        val eva = user().singleSignOnLogin(SingleSignOnProvider.APPLE, jwt("eva@lindtal.example")).sync()!!
        assertEquals("eva", eva.session.username)
        assertTrue(CommunityServices.users(server).containsKey("eva"))
    }

    @Test
    fun resendActivationSendsTheMailToInactiveUsersOnly() {
        // Only the inactive account gets a mail. The active and unknown names get
        // ALREADY_ACTIVATED and WRONG_USERNAME.
        assertEquals(ResendActivationResult.SUCCESS, user().resendActivationEmail("clara").sync())
        assertEquals(listOf("clara"), CommunityServices.mails(server).map { it.username })
        assertEquals(ResendActivationResult.ALREADY_ACTIVATED, user().resendActivationEmail("anna").sync())
        assertEquals(ResendActivationResult.WRONG_USERNAME, user().resendActivationEmail("dora").sync())
    }
}
