package com.zendelix.showcase

import android.view.View
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.standin.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** G1's failed auto-login at the start, in a JVM of its own: after MainActivityTest's starts it times out. */
@RunWith(RobolectricTestRunner::class)
class AutoLoginJobTest {

    private val server = StandInServer.start()

    @Test
    fun aFailedAutoLoginAtTheStartLogsOut() {
        server.reset()
        // the stored password was changed elsewhere: the start's auto-login fails
        val user = OAX(RuntimeEnvironment.getApplication()).communityX().user()
        user.prepareLogin("bernd", "enzian")
        val app = AppRun()
        app.await("credentials dropped") { user.canAutoLogin().sync() == false }
        app.bottomBar(R.id.menu_item_my_page)
        app.await("logged-out page") { app.module.requireView().findViewById<View>(R.id.layout_logged_out).isShown }
    }
}
