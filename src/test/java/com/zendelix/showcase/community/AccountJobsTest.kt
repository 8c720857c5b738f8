package com.zendelix.showcase.community

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.google.android.material.navigation.NavigationView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.settings.AppVersionInfo
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.standin.StandInServer
import de.psdev.licensesdialog.LicensesDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job G3 (settings); G1 in AccountLoginJobsTest, G4 and G5 in AccountUserJobsTest. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    private inline fun <reified T : Fragment> FragmentManager.find(): T? = all().firstNotNullOfOrNull { it as? T }

    @Test
    fun settingsChangeTheUnitsResetTheDialogsAndShowVersionAndLicences() {
        val activity = launch()
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menu_item_settings, 0)
        idle()
        val settings = activity.supportFragmentManager.find<SettingsFragment>()!!
        fun <T : Preference> pref(key: Int): T = settings.findPreference(activity.getString(key))!!

        val units = pref<ListPreference>(R.string.preference_key_app_general_distance_unit_system)
        assertTrue(units.callChangeListener("imperial"))
        units.value = "imperial"
        assertEquals("Imperial (mi, ft)", units.summary.toString())
        assertTrue(Formatter.create(activity).lengthFormatter.meters(1609.344).format().contains("mi"))

        DialogSettings(activity).suppressDialog("hint")
        pref<Preference>(R.string.preference_key_app_general_reset_dialogs).performClick()
        idle()
        assertTrue(DialogSettings(activity).shouldShowDialog("hint"))
        assertEquals(activity.getString(R.string.settings_dialogs_toast), ShadowToast.getTextOfLatestToast())

        val version = pref<Preference>(R.string.preference_key_info_version)
        assertEquals(AppVersionInfo.shortSummary, version.summary)
        version.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.find<AlertDialogFragment>()!!.tag == "version_info_dialog_fragment")
        pref<Preference>(R.string.preference_key_info_licenses).performClick()
        idle()
        assertTrue(settings.childFragmentManager.find<LicensesDialogFragment>()!!.dialog!!.isShowing)
    }
}
