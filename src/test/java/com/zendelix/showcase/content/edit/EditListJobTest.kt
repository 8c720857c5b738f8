/*
 * Creates a basket from the create menu as a logged-in Pro member and checks that the server
 * receives it with its long text. The two extensions below are shared with other tests: one sends
 * a menu item through the app's navigation handler, and the other waits for a module fragment and
 * returns it. Pro is bought before the menu is used, and the text is confirmed stored before the
 * title is saved.
 */
package com.zendelix.showcase.content.edit

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.zendelix.mountnpass.R
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.modules.EditBasketModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E1: a Pro member makes a list (basket) through the create menu. */
@RunWith(RobolectricTestRunner::class)
class EditListJobTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    @Test
    fun aProMemberMakesAList() {
        val app = loggedIn()
        app.buyPro(server)
        app.createFromMenu(R.menu.create_basket_menu, R.id.item_create_basket)
        val editor = app.awaitModule(EditBasketModuleFragment::class.java)
        editor.requireView().findViewById<EditText>(R.id.edit_text_long).setText("Lakes for a Sunday")
        // Waits until the editor's left button is enabled, which this test uses as the sign that
        // the long text was stored, before the title is saved.
        app.await("stored") { editor.requireView().findViewById<android.view.View>(R.id.button_left).isEnabled }
        app.saveWithText(editor, R.id.edit_title, "Sunday lakes")
        assertTrue(server.awaitSynced(app, "baskets", "Sunday lakes").contains("Lakes for a Sunday"))
    }
}

internal fun AppRun.createFromMenu(menu: Int, item: Int) {
    // A throwaway Toolbar only inflates the menu so that a real MenuItem can be handed to the
    // navigation handler with the current module. The assertion fails if the handler returns
    // false.
    assertTrue(AppNavigationUtils.handleMenuItemClick(module as BaseFragment, Toolbar(activity).apply { inflateMenu(menu) }.menu.findItem(item)))
    idle()
}

internal fun <T : BaseFragment> AppRun.awaitModule(type: Class<T>): T {
    // The wait needs both the type and a view, so the cast below cannot fail and callers can call
    // requireView() at once.
    await(type.simpleName) { type.isInstance(module) && module.view != null }
    return type.cast(module)!!
}
