package com.zendelix.showcase.community

import android.os.Looper
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.google.android.material.navigation.NavigationView
import com.zendelix.formatter.Formatter
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.settings.AppVersionInfo
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.settings.SettingsFragment
import de.psdev.licensesdialog.LicensesDialogFragment
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.community.login.LoginSingleSignOnFragment
import com.zendelix.showcase.modules.LostPasswordModuleFragment
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val server = StandInServer.start()
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        server.reset()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // the SDK keeps the session of an earlier test
        OAX(application).communityX().user().logout().sync()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, condition: () -> Boolean) = await({ what }, condition)

    private fun await(what: () -> String, condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: ${what()}")
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun MainActivity.open(bottomBarItem: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = bottomBarItem
        idle()
    }

    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    private inline fun <reified T : Fragment> FragmentManager.find(): T? = all().firstNotNullOfOrNull { it as? T }

    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).filter { getChildAt(it).visibility == View.VISIBLE }.flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    private fun Fragment.view(id: Int): View = (if (this is DialogFragment && showsDialog) dialog!!.window!!.decorView else requireView()).findViewById(id)

    private fun Fragment.tap(id: Int) {
        view(id).performClick()
        idle()
    }

    private fun DialogFragment.tapText(text: String) {
        fun View.find(): View? = if (this is TextView && this.text.toString() == text) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        dialog!!.window!!.decorView.find()!!.performClick()
        idle()
    }

    @Test
    fun logsInFromMyPageStaysLoggedInOnTheNextStartAndLogsOut() {
        val controller = launch()
        var activity = controller.get()
        activity.open(R.id.menu_item_my_page)
        var myPage = activity.currentModule as MyPageModuleFragment
        await("logged-out page") { myPage.view(R.id.layout_logged_out).visibility == View.VISIBLE }
        val login = myPage.openLogin()
        val error = login.view(R.id.login_error) as TextView
        login.tap(R.id.button_login)
        assertEquals(activity.getString(R.string.login_error_empty), error.text.toString())
        login.enter("bernd", "enzian")
        await("wrong password") { error.text.toString() == activity.getString(R.string.login_error_wrong_credentials) }
        login.enter("bernd", "edelweiss")
        await("logged in") { !login.isAdded && myPage.view(R.id.layout_logged_out).visibility != View.VISIBLE }
        assertTrue(myPage.requireView().texts().containsAll(listOf("Latest tour", "Synchronise", "Log out")))

        // the next start logs in with the stored session
        controller.pause().stop().destroy()
        activity = launch().get()
        activity.open(R.id.menu_item_my_page)
        myPage = activity.currentModule as MyPageModuleFragment
        await("logged in again") { myPage.view(R.id.layout_logged_in).visibility == View.VISIBLE }

        myPage.tap(R.id.my_page_logout)
        myPage.childFragmentManager.find<AlertDialogFragment>()!!.tapText(activity.getString(R.string.yes))
        await({ "logged out " + myPage.childFragmentManager.fragments + " " + com.zendelix.showcase.livedata.UserRepositoryLiveData.getInstance(application).value + myPage.requireView().texts() }) { myPage.view(R.id.layout_logged_out).visibility == View.VISIBLE }
        myPage.openLogin().tap(R.id.button_lost_password)
        assertTrue(activity.currentModule is LostPasswordModuleFragment)
    }

    private fun MyPageModuleFragment.openLogin(): LoginFragment {
        tap(R.id.button_sign_in)
        val login = childFragmentManager.find<LoginFragment>()!!
        login.childFragmentManager.find<LoginSingleSignOnFragment>()!!.tap(R.id.button_login_with_email)
        return login
    }

    private fun LoginFragment.enter(user: String, password: String) {
        (view(R.id.login_username) as EditText).setText(user)
        (view(R.id.login_password) as EditText).setText(password)
        tap(R.id.button_login)
    }

    @Test
    fun aNonProUserSeesAdsAndTheProLandingOffersNoPurchaseWithoutTheStore() {
        val oa = OAX(application)
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        val activity = launch().get()
        activity.open(R.id.menu_item_my_page)
        val myPage = activity.currentModule as MyPageModuleFragment
        await("logged in") { myPage.view(R.id.layout_logged_in).visibility == View.VISIBLE }
        val content = myPage.view(R.id.content_container) as ViewGroup
        val children = (0 until content.childCount).map { content.getChildAt(it) }
        assertTrue(children.filterIsInstance<AdMobView>().all { it.visibility == View.VISIBLE })
        val teaser = children.filterIsInstance<ProMembershipUpgradeView>().single()
        assertEquals(View.VISIBLE, teaser.visibility)
        teaser.performClick()
        idle()
        val page = myPage.childFragmentManager.find<ProLandingFragment>()!!
        await("store state") { (page.view(R.id.pro_landing_state) as TextView).text.toString() == activity.getString(R.string.pro_landing_not_available) }
        assertFalse(page.view(R.id.pro_landing_button_purchase).isEnabled)
    }

    @Test
    fun settingsChangeTheUnitsResetTheDialogsAndShowVersionAndLicences() {
        val activity = launch().get()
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

    @Test
    fun aGpxFileNeedsALoginAndThenOpensAsANewTourInTheEditor() {
        val activity = launch().get()
        val gpx = File(activity.cacheDir, "walk.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1" creator="test"><trk><name>Walk</name><trkseg>
                <trkpt lat="47.2650" lon="11.3930"><ele>580</ele></trkpt><trkpt lat="47.2670" lon="11.3960"><ele>600</ele></trkpt>
                <trkpt lat="47.2690" lon="11.3990"><ele>630</ele></trkpt></trkseg></trk></gpx>""")
        }
        fun view() {
            activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
            idle()
        }
        view()
        await("login wall") { activity.currentModule is MyPageModuleFragment }
        assertEquals(activity.getString(R.string.community_not_logged_in), ShadowToast.getTextOfLatestToast())

        val oa = OAX(activity.application)
        CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
        view()
        await({ "editor " + ShadowToast.getTextOfLatestToast() + activity.currentModule + activity.supportFragmentManager.fragments }) { activity.currentModule is EditTourModuleFragment }
    }

    @Test
    fun aStoredAnalyticsOptOutTurnsCrashReportsOffWhenTheTrackersStart() {
        application.getSharedPreferences("preferences_analytics", 0).edit().putBoolean("preferences_analytics_state", false).commit()
        AppAnalytics.initialize(application)
        assertFalse(application.getSharedPreferences("com.google.firebase.crashlytics", 0).getBoolean("firebase_crashlytics_collection_enabled", true))
    }
}
