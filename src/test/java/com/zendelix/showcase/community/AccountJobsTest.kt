package com.zendelix.showcase.community

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.modules.LostPasswordModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.settings.AppVersionInfo
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.standin.StandInServer
import de.psdev.licensesdialog.LicensesDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Job G3 (settings); G1 in AccountLoginJobsTest, G2 in MyPageJobsTest, G4 in AccountUserJobsTest, G5 in GpxFileJobTest. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun settingsChangeTheUnitsResetTheDialogsAndShowVersionAndLicences() {
        val app = AppRun()
        val activity = app.activity
        app.drawer(R.id.menu_item_settings)
        val settings = app.fragment(SettingsFragment::class.java)!!
        // Looks up a preference by its string-resource key, with the type taken from the call
        // site; the !! fails the test at once if the key is absent.
        fun <T : Preference> pref(key: Int): T = settings.findPreference(activity.getString(key))!!

        // no unit chosen: opening the settings stores none, the cards keep the locale's (en-US: miles)
        val units = pref<ListPreference>(R.string.preference_key_app_general_distance_unit_system)
        assertNull(units.value)
        // 1609.344 m is one mile, so the formatted text reveals the unit in use: mi before the
        // change, km after.
        assertTrue(Formatter.create(activity).lengthFormatter.meters(1609.344).format().contains("mi"))
        // callChangeListener only asks the listener and must return true to accept; it does not
        // store the value, so the value is set on the next line.
        assertTrue(units.callChangeListener("metric"))
        units.value = "metric"
        assertEquals("Metric (km, m)", units.summary.toString())
        assertTrue(Formatter.create(activity).lengthFormatter.meters(1609.344).format().contains("km"))

        // Suppressing one dialog first gives the reset something to undo, which shouldShowDialog
        // then checks.
        DialogSettings(activity).suppressDialog("hint")
        pref<Preference>(R.string.preference_key_app_general_reset_dialogs).performClick()
        // idle lets the posted work, including the toast, run before the assertions.
        app.idle()
        assertTrue(DialogSettings(activity).shouldShowDialog("hint"))
        assertEquals(activity.getString(R.string.settings_dialogs_toast), ShadowToast.getTextOfLatestToast())

        val version = pref<Preference>(R.string.preference_key_info_version)
        assertEquals(AppVersionInfo.shortSummary, version.summary)
        version.performClick()
        app.idle()
        // The version click shows an AlertDialogFragment recognised by its tag.
        assertTrue(app.fragment(AlertDialogFragment::class.java)!!.tag == "version_info_dialog_fragment")
        pref<Preference>(R.string.preference_key_info_licenses).performClick()
        app.idle()
        assertTrue(app.fragment(LicensesDialogFragment::class.java)!!.dialog!!.isShowing)
    }
}

/** G3 for a logged-in user: Change password and Membership (in a JVM of their own: the log-in stays). */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsJobTest {

    private val server = StandInServer.start()

    @Test
    fun changePasswordOpensThePortalsPasswordPageAndMembershipTheOffer() {
        // Reset and login run before AppRun so that the app starts already logged in.
        server.reset()
        val oa = OAX(RuntimeEnvironment.getApplication())
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        val app = AppRun()
        app.drawer(R.id.menu_item_settings)
        app.await("account entries") { app.shown("Change password") }
        app.tap("Change password")
        // the portal's page mails the link that opens the change-password page
        app.await("password page") { (app.module as? LostPasswordModuleFragment)?.requireArguments()?.getString("url") == oa.communityX().getLostPasswordUrl(false) }
        assertTrue(app.shown("Change password"))
        // Going back returns to the settings, where Membership is listed.
        app.back()
        app.tap("Membership")
        // ProLandingFragment is used without an import, so it resolves from this package.
        app.await("the membership offer") { app.fragment(ProLandingFragment::class.java) != null && app.shown("Go Pro: offline maps, no ads and more.") }
    }
}
