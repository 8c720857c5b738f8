/*
 * With nobody logged in, checks three add actions on a tour page. Adding a photo and adding a
 * review each bring up the log-in dialog, and creating a basket opens a knowledge page. No editor
 * fragment may be created in any of these cases. The test reuses createFromMenu from the list test
 * and a private awaitLogIn that closes the log-in dialog before the next step.
 */
package com.zendelix.showcase.content.edit

import android.view.View
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.modules.EditBasketModuleFragment
import com.zendelix.showcase.modules.EditCommentModuleFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** E1 logged out: a photo and a review ask for the log-in, a list shows its Pro page; no editor opens. */
@RunWith(RobolectricTestRunner::class)
class EditLoggedOutJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun contributionsAskForTheLogIn() {
        // A 25 ms tick for this run's waits.
        val app = AppRun().apply { tick = Duration.ofMillis(25) }
        app.awaitStartLogout()
        app.openPage(server, "2001")
        app.await("tour page") { app.shown("Add photo") && app.shown("Reviews") }

        app.tap("Add photo")
        app.awaitLogIn()

        app.tap("Reviews")
        // The wait checks isShown, not only that the button exists, because it must be visible
        // before it can be tapped.
        app.await("add button") { app.fragment(OoiCommentsAndTasksModuleFragment::class.java)?.view?.findViewById<View>(R.id.fab_add)?.isShown == true }
        app.tap(R.id.fab_add)
        app.awaitLogIn()
        assertNull(app.fragment(EditCommentModuleFragment::class.java))

        app.createFromMenu(R.menu.create_basket_menu, R.id.item_create_basket)
        app.await("Pro page") { app.fragment(KnowledgePageFragment::class.java) != null }
        assertNull(app.fragment(EditBasketModuleFragment::class.java))
    }

    private fun AppRun.awaitLogIn() {
        await("log-in") { fragment(LoginFragment::class.java) != null }
        // Dismissing the dialog returns to the tour page so that the following taps reach it, and
        // idle() runs the work this queues on the main thread.
        fragment(LoginFragment::class.java)!!.dismiss()
        idle()
    }
}
