package com.zendelix.showcase.community

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G4, and G3's consents of a logged-in user, saved by My Page's sync (G1 in AccountLoginJobsTest, G2 in MyPageJobsTest, G3 in AccountJobsTest, G5 in GpxFileJobTest). */
@RunWith(RobolectricTestRunner::class)
class AccountUserJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    private fun consents(): String =
        server.state("contents.byId") { mapOf<String, Any>() }["1002"]?.let { (it as com.fasterxml.jackson.databind.JsonNode).path("consentAttributes").toString() }.orEmpty()

    @Test
    fun signingInFromTheSettingsLeadsThroughTheProLandingWhichSellsNothingWithoutTheStore() {
        val app = AppRun()
        app.drawer(R.id.menu_item_settings)
        val settings = app.fragment(SettingsFragment::class.java)!!
        app.await("sign-in button") { settings.listView.findViewById<View>(R.id.preference_button) != null }
        settings.listView.findViewById<View>(R.id.preference_button).performClick()
        app.idle()
        val page = app.fragment(ProLandingFragment::class.java)!!.requireView()
        val purchase = page.findViewById<TextView>(R.id.pro_landing_button_purchase)
        assertEquals(app.activity.getString(R.string.login), purchase.text.toString())
        assertEquals(app.activity.getString(R.string.pro_landing_not_available), page.findViewById<TextView>(R.id.pro_landing_state).text.toString())
        purchase.performClick()
        app.idle()
        // the login is a dialog
        val login = app.fragment(LoginFragment::class.java)!!.dialog!!.window!!.decorView
        fun tap(id: Int) = login.findViewById<View>(id).performClick().also { app.idle() }
        tap(R.id.button_login_with_email)
        login.findViewById<EditText>(R.id.login_username).setText("bernd")
        login.findViewById<EditText>(R.id.login_password).setText("edelweiss")
        tap(R.id.button_login)
        // logged in, the purchase waits for a store that never answers (no price): nothing is bought
        app.await("logged in") { purchase.text.toString() == app.activity.getString(R.string.purchase_proMember_none) }
        assertFalse(purchase.isEnabled)

        // G3: logged in, a consent switched in the settings' privacy screen is saved to the server
        val privacy = settings.findPreference<Preference>(app.activity.getString(R.string.preference_key_app_privacy_screen))!!
        app.await("account settings") { privacy.isVisible }
        privacy.performClick()
        app.await("privacy screen") { app.shown("Show my profile to others") }
        app.tap("Show my profile to others")
        // stored here, it reaches the server with the next sync
        app.bottomBar(R.id.menu_item_my_page)
        app.await("my page") { app.shown("Synchronise") }
        app.tap("Synchronise")
        app.await("consent saved " + consents()) { "\"value\":true" in consents() }
    }
}
