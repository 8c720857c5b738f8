package com.zendelix.showcase.community

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
/** G1 in a JVM of its own: the shared user live data keeps an earlier test's user. */
class AccountLoginJobsTest {

    private val server = StandInServer.start()

    /**
     * An extension on AppRun, so both the first and the restarted run can open My Page and get the
     * module's root view for lookups.
     */
    private fun AppRun.myPage(): View {
        bottomBar(R.id.menu_item_my_page)
        return module.requireView()
    }

    @Test
    fun logsInFromMyPageAndStaysLoggedInOnTheNextStart() {
        server.reset()
        var app = AppRun()
        var myPage = app.myPage()
        app.await("logged-out page") { myPage.findViewById<View>(R.id.layout_logged_out).isShown }
        app.tap(R.id.button_sign_in)
        val fragment = app.fragment(LoginFragment::class.java)!!
        // the login is a dialog
        val login = fragment.dialog!!.window!!.decorView
        // Each tap idles afterwards so that the dialog's reaction is in place before the next step
        // reads it.
        fun tap(id: Int) = login.findViewById<View>(id).performClick().also { app.idle() }
        fun enter(user: String, password: String) {
            login.findViewById<EditText>(R.id.login_username).setText(user)
            login.findViewById<EditText>(R.id.login_password).setText(password)
            tap(R.id.button_login)
        }
        // After choosing e-mail, the submit on the next lines goes out with both fields still
        // empty and must yield login_error_empty.
        tap(R.id.button_login_with_email)
        val error = login.findViewById<TextView>(R.id.login_error)
        tap(R.id.button_login)
        // Checked without await because tap has already idled.
        assertEquals(app.activity.getString(R.string.login_error_empty), error.text.toString())
        enter("bernd", "enzian")
        app.await("wrong password") { error.text.toString() == app.activity.getString(R.string.login_error_wrong_credentials) }
        enter("bernd", "edelweiss")
        // The fragment no longer being added shows the dialog closed, alongside texts of the
        // logged-in page.
        app.await("logged in") { !fragment.isAdded && app.shown("Latest tour") && app.shown("Synchronise") && app.shown("Log out") }

        // the next start logs in with the stored session
        app.activity.finish()
        app = AppRun()
        myPage = app.myPage()
        app.await("logged in again") { myPage.findViewById<View>(R.id.layout_logged_in).isShown }
    }
}

/** A buddy's share link the app starts with while logged out (in a JVM of its own: nobody is logged in yet). */
@RunWith(RobolectricTestRunner::class)
class ShareLinkLogInJobTest {

    private val server = StandInServer.start()

    @Test
    fun aLinkOpenedLoggedOutAsksForTheLogInOnce() {
        server.reset()
        val app = AppRun(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/buddybeacon/unknown"))))
        // Walks child fragment managers recursively so that a login dialog nested inside another
        // fragment is found too.
        fun all(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { all(it.childFragmentManager.fragments) }
        fun logins() = all(app.activity.supportFragmentManager.fragments).filterIsInstance<LoginFragment>()
        app.await("the log-in") { logins().isNotEmpty() }
        // the start's log-out tells again that nobody is logged in
        app.awaitStartLogout()
        // idle flushes what that log-out triggers before counting, so a second login it opened
        // would be counted.
        app.idle()
        // Exactly one dialog: the start's log-out must not stack a second login.
        assertEquals(1, logins().size)
        val login = logins().single().requireDialog().window!!.decorView
        login.findViewById<View>(R.id.button_login_with_email).performClick()
        login.findViewById<EditText>(R.id.login_username).setText("bernd")
        login.findViewById<EditText>(R.id.login_password).setText("edelweiss")
        // These clicks are not idled; the await below polls until a user is set and no login
        // dialog is left.
        login.findViewById<View>(R.id.button_login).performClick()
        app.await("logged in, no log-in left") { UserRepositoryLiveData.getInstance(app.activity.application).value != null && logins().isEmpty() }
    }
}
