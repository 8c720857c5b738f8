package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MenuFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.CategoryTreeModuleFragment
import com.zendelix.showcase.modules.ContentTypesModuleFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.DiscoverPageModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.showcase.modules.ResetPasswordModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.settings.SettingsCallbackFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Created with each test instance and reset before every test, so server-side state from
     * earlier tests does not leak in.
     */
    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    private fun MainActivity.bottomBar() = findViewById<BottomNavigationView>(R.id.bottom_navigation)

    private fun MainActivity.drawer() = findViewById<NavigationView>(R.id.navigation_view)

    /**
     * Delivers an intent as if the running activity were relaunched with it, then runs the main
     * looper so the fragment transaction it causes is committed before the assertions.
     */
    private fun AppRun.intentSent(intent: Intent) {
        activity.onNewIntent(intent)
        idle()
    }

    /**
     * Goes by KClass.isInstance, so a subclass also passes; the message names the module that was
     * actually current, which may be null.
     */
    private fun assertModule(activity: MainActivity, type: KClass<*>) =
        assertTrue("${activity.currentModule} is no ${type.simpleName}", type.isInstance(activity.currentModule))

    @Test
    fun startsToTheFirstBottomBarModuleWithTheMapBeneath() {
        val app = AppRun()
        val activity = app.activity

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) is MapFragment)
        assertModule(activity, DiscoverPageModuleFragment::class)
        assertTrue(activity.bottomBar().menu.findItem(R.id.menu_item_discover).isChecked)
        // the drawer holds the main menu and, below it, the activities menu
        assertEquals("Tour of the week", activity.drawer().menu.findItem(R.id.menu_item_featured_tour).title)
        assertEquals(4, activity.drawer().menu.findItem(R.id.navigation_activities).subMenu!!.size())
        // once the discover page is loaded, a free user sees its banner
        val banner = activity.findViewById<ViewGroup>(R.id.ad_view_top)
        // Uses the default wait description, so a timeout reports only "condition" together with
        // the shown texts; the banner's first child must then be the ad view.
        app.await { banner.childCount > 0 }
        assertTrue(banner.getChildAt(0) is AdView)
    }

    @Test
    fun everyMenuKeyOpensItsModuleAndBackReturnsFromTheDrawersOnes() {
        val app = AppRun()
        val activity = app.activity
        // The map and search keys both open the map search module. mapOf keeps insertion order, so
        // the discover key comes last and the loop ends on the start module.
        val bottomBar = mapOf(
            R.id.menu_item_map to MapSearchFragment::class, R.id.menu_item_search to MapSearchFragment::class,
            R.id.menu_item_track_recorder to TrackRecorderFragment::class, R.id.menu_item_my_page to MyPageModuleFragment::class,
            R.id.menu_item_discover to DiscoverPageModuleFragment::class)
        for ((id, type) in bottomBar) {
            activity.bottomBar().selectedItemId = id
            app.idle()
            assertModule(activity, type)
        }
        // Several drawer keys share a module type, so each entry checks only the type, not which
        // list or menu was opened.
        val drawer = mapOf(
            R.id.menu_item_avalanche_reports to MapListModuleFragment::class, R.id.menu_item_featured_tour to DetailPageFragment::class,
            R.id.menu_item_more to MenuFragment::class, R.id.menu_item_portal_pages to MenuFragment::class,
            R.id.menu_item_map_data to WebViewModuleFragment::class, R.id.menu_item_settings to SettingsCallbackFragment::class,
            R.id.menu_item_categories to CategoryTreeModuleFragment::class, R.id.menu_item_content_types to ContentTypesModuleFragment::class,
            R.id.menu_item_recommended_lists to MapListModuleFragment::class, R.id.menu_item_highlights to MapListModuleFragment::class)
        for ((id, type) in drawer) {
            activity.drawer().menu.performIdentifierAction(id, 0)
            app.idle()
            assertModule(activity, type)
            // Each drawer module is pushed over the discover page, so one back returns to it,
            // which also puts the next key back at the same starting point.
            activity.onBackPressed()
            app.idle()
            assertModule(activity, DiscoverPageModuleFragment::class)
        }
    }

    @Test
    fun aPageKeyOpensItsModuleAndTheAssistantsSearchTheMap() {
        val app = AppRun()
        val activity = app.activity
        // The page intent names the module by its key; the bottom bar then marks the matching item
        // as checked, even though no item was tapped.
        app.intentSent(IntentFactory.createPageIntent(activity, "track_recorder"))
        assertModule(activity, TrackRecorderFragment::class)
        assertTrue(activity.bottomBar().menu.findItem(R.id.menu_item_track_recorder).isChecked)

        // A search action with a query string switches from the track recorder to the map search
        // module.
        app.intentSent(Intent(MainActivity.SEARCH_ACTION).putExtra("query", "Hütte"))
        assertModule(activity, MapSearchFragment::class)
        // the map module took the search (consumed data leaves its arguments)
        assertNull((activity.currentModule as ModuleFragment).requireArguments().getBundle("intent_data"))
    }

    @Test
    fun aResetLinkThatStartsTheAppOpensThePasswordPage() {
        // The link is the launch intent, so it is handled during setup; the test waits for the
        // start's logout before checking, so the module is read after that start work has run.
        val app = AppRun(Intent(Intent.ACTION_VIEW, Uri.parse("mountnpass://changed-password?token=T123")))
        app.awaitStartLogout()
        assertModule(app.activity, ResetPasswordModuleFragment::class)
    }

    @Test
    fun aSharedLinkOpensTheObjectWithItsShareToken() {
        val app = AppRun()
        val activity = app.activity
        // The share token is a query parameter of the link and must reach the detail page's
        // arguments next to the object id taken from the path.
        app.intentSent(IntentFactory.createLinkIntent(activity, Uri.parse(server.url("/share/1001?shareToken=t0k"))))
        assertModule(activity, DetailPageFragment::class)
        val arguments = activity.currentModule!!.requireArguments()
        assertEquals("1001", arguments.getString("ooi_id"))
        assertEquals("t0k", arguments.getString("ooi_share_token"))
    }

    @Test
    fun modulesAreBoundToTheActivityAndTheMapsEventsReachTheirLayers() {
        val app = AppRun()
        val activity = app.activity
        // The module's three host roles are each filled by the activity itself.
        val module = activity.currentModule as ModuleFragment
        assertSame(activity, module.navigationHost)
        assertSame(activity, module.mapControl)
        assertSame(activity, module.fragmentNavigator)

        val clicked = mutableListOf<OoiSnippet?>()
        // A dynamic proxy stands in for a map layer, so only onSnippetClicked needs handling.
        // equals compares identity and hashCode is constant, which keeps the proxy consistent in
        // collections. Any other method returning a primitive boolean answers false, and every
        // remaining method returns null.
        val layer = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MapFragment.MapFragmentListener::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> 0
                "onSnippetClicked" -> clicked.add(args[1] as OoiSnippet?).let { null }
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as MapFragment.MapFragmentListener
        activity.addMapLayer(layer)
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment
        // The click is forwarded to the layer only while it is registered: one click before
        // removal and none after it, so exactly one entry is recorded.
        map.onSnippetClicked(null, null)
        activity.removeMapLayer(layer)
        map.onSnippetClicked(null, null)
        assertEquals(1, clicked.size)
    }

    @Test
    fun backGoesToTheModulesChildrenThenClosesPushedModulesAndLeavesFromTheRoot() {
        val app = AppRun()
        val activity = app.activity
        activity.drawer().menu.performIdentifierAction(R.id.menu_item_settings, 0)
        app.idle()
        // The settings module is opened through the drawer key and reported by isModuleOpen under
        // its own key.
        assertTrue(activity.isModuleOpen("settings"))
        activity.onBackPressed()
        app.idle()
        assertModule(activity, DiscoverPageModuleFragment::class)
        // At the root module back has nothing left to pop, so the activity finishes; no idle is
        // needed because isFinishing is set as soon as finish is called.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRootModulesMenuIconOpensTheDrawer() {
        val app = AppRun()
        // Takes the first toolbar in the module's view tree; a root module shows the menu icon,
        // and its content description is used below to find the button to click.
        val toolbar = app.views(app.module.requireView()).first { it is Toolbar } as Toolbar
        assertEquals("Menu", toolbar.navigationContentDescription)
        // STATE_SETTLING is reported as soon as the drawer starts to move, so the flag proves it
        // is opening without waiting for the animation; once set, the flag stays true.
        var opening = false
        app.activity.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                opening = opening || newState == DrawerLayout.STATE_SETTLING
            }
        })
        app.views(toolbar).first { it.contentDescription == "Menu" }.performClick()
        app.idle()
        assertTrue("the drawer opens", opening)
        // The click must not act as back, which at the root finishes the activity, as the back
        // test shows.
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun theMenusCarryTheKeysIconsAndTheBottomBarFlag() {
        val app = AppRun()
        val activity = app.activity
        val discover: MenuItem = activity.bottomBar().menu.findItem(R.id.menu_item_discover)
        // an item without an icon of its own gets its key's icon
        assertTrue(discover.icon != null)
        activity.bottomBar().selectedItemId = R.id.menu_item_map
        app.idle()
        // Selecting the map key passes the key's facts into the module's arguments: the bottom-bar
        // flag and the icon resource of the first bottom-bar item.
        val arguments = activity.currentModule!!.requireArguments()
        assertTrue(arguments.getBoolean("module_is_bottom_bar_item"))
        assertEquals(R.drawable.menu__bottom_bar__1__icon, arguments.getInt("module_menu_item_icon"))
    }
}
