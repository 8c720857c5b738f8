package com.zendelix.showcase.community

import android.os.Looper
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.google.android.material.navigation.NavigationView
import com.zendelix.sdk.OAX
import com.zendelix.showcase.modules.EditTourModuleFragment
import com.zendelix.showcase.settings.SettingsFragment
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
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AccountUserJobsTest {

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
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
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

    private fun LoginFragment.enter(user: String, password: String) {
        (view(R.id.login_username) as EditText).setText(user)
        (view(R.id.login_password) as EditText).setText(password)
        tap(R.id.button_login)
    }

    @Test
    fun signingInFromTheSettingsLeadsThroughTheProLandingWhichSellsNothingWithoutTheStore() {
        val activity = launch().get()
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menu_item_settings, 0)
        idle()
        val settings = activity.supportFragmentManager.find<SettingsFragment>()!!
        await("sign-in button") { settings.listView.findViewById<View>(R.id.preference_button) != null }
        settings.listView.findViewById<View>(R.id.preference_button).performClick()
        idle()
        val page = activity.supportFragmentManager.find<ProLandingFragment>()!!
        val purchase = page.view(R.id.pro_landing_button_purchase) as TextView
        assertEquals(activity.getString(R.string.login), purchase.text.toString())
        assertEquals(activity.getString(R.string.pro_landing_not_available), (page.view(R.id.pro_landing_state) as TextView).text.toString())
        purchase.performClick()
        idle()
        val login = page.childFragmentManager.find<LoginFragment>()!!
        login.childFragmentManager.find<LoginSingleSignOnFragment>()!!.tap(R.id.button_login_with_email)
        login.enter("bernd", "edelweiss")
        // logged in, the purchase waits for a store that never answers: nothing is bought
        await("logged in") { purchase.text.toString() == activity.getString(R.string.pro_landing_buy, "") }
        assertFalse(purchase.isEnabled)
    }

    @Test
    fun aGpxFileOpensAsANewTourInTheEditor() {
        val activity = launch().get()
        OAX(application).communityX().user().login("bernd", "edelweiss").sync()
        val gpx = File(activity.cacheDir, "walk.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1" creator="test"><trk><name>Walk</name><trkseg>
                <trkpt lat="47.2650" lon="11.3930"><ele>580</ele></trkpt><trkpt lat="47.2670" lon="11.3960"><ele>600</ele></trkpt>
                <trkpt lat="47.2690" lon="11.3990"><ele>630</ele></trkpt></trkseg></trk></gpx>""")
        }
        activity.onNewIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        await({ "editor " + ShadowToast.getTextOfLatestToast() + activity.currentModule }) { activity.currentModule is EditTourModuleFragment }
    }
}
