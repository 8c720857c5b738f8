package com.zendelix.showcase.community

import android.view.View
import android.widget.EditText
import android.widget.TextView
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

/** G4 (G1 in AccountLoginJobsTest, G2 in MyPageJobsTest, G3 in AccountJobsTest, G5 in GpxFileJobTest). */
@RunWith(RobolectricTestRunner::class)
class AccountUserJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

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
        // logged in, the purchase waits for a store that never answers: nothing is bought
        app.await("logged in") { purchase.text.toString() == app.activity.getString(R.string.pro_landing_buy, "") }
        assertFalse(purchase.isEnabled)
    }
}
