package com.zendelix.showcase.community

import android.os.Looper
import android.app.Application
import com.zendelix.sdk.OAX
import org.robolectric.RuntimeEnvironment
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
import com.zendelix.showcase.modules.MyPageModuleFragment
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
/** G1 in a JVM of its own: the shared user live data keeps an earlier test's user. */
class AccountLoginJobsTest {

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

    @Test
    fun logsInFromMyPageAndStaysLoggedInOnTheNextStart() {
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
        await({ "my page " + myPage.requireView().texts() }) { myPage.requireView().texts().containsAll(listOf("Latest tour", "Synchronise", "Log out")) }

        // the next start logs in with the stored session
        controller.pause().stop().destroy()
        activity = launch().get()
        activity.open(R.id.menu_item_my_page)
        myPage = activity.currentModule as MyPageModuleFragment
        await("logged in again") { myPage.view(R.id.layout_logged_in).visibility == View.VISIBLE }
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

}
