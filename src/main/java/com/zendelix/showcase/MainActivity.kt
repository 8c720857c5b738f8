/*
 * Routes everything that opens a module through the support FragmentManager. Menu taps go to
 * openItem, intents to handleIntent and openPage, and the modules' own requests to navigateTo,
 * navigateToTag and closeFragment. Each module resume, back stack change or map view creation
 * calls refresh, which pushes the current module's map configuration to the map. Map events fan
 * out to the registered map layers. Each navigation method returns without a transaction once the
 * state is saved, since a commit then throws.
 */
package com.zendelix.showcase

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Pair
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationInsets
import com.zendelix.showcase.framework.navigation.NavigationMenuManager
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.TrackingMode
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.MyPageModuleFragment
import com.zendelix.showcase.modules.OfflineDownloadFragments
import com.zendelix.showcase.modules.ResetPasswordModuleFragment
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.offline.content.OfflineContentType
import com.zendelix.showcase.settings.AppVersionInfo
import com.zendelix.showcase.viewmodel.MainActivityViewModel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The launcher: the map (MapFragment) under the module containers, the bottom bar and the drawer
 * (main and activities menus) built by NavigationMenuManager. Modules open in
 * `main_fragment_container`; modules pushed from them stack there with Back returning, and a
 * reset-password link opens in `main_fragment_container_overlay`. The map hears the current
 * module's state on every change and hands its events to the modules that added a map layer.
 */
class MainActivity : AppCompatActivity(), BaseFragment.FragmentNavigator, ModuleFragment.NavigationHost,
    ModuleFragment.MapControl, MapFragment.MapFragmentListener, MapFragment.MapFragmentFullscreenListener {

    private lateinit var menuManager: NavigationMenuManager
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var viewModel: MainActivityViewModel
    /**
     * Listeners that modules register through addMapLayer. The copy-on-write list lets a layer
     * remove itself while an event is being forwarded, without disturbing the loop.
     */
    private val mapLayers = CopyOnWriteArrayList<MapFragment.MapFragmentListener>()
    /**
     * The non-cancelable dialog shown while a logout runs. It is null when none is shown, which
     * keeps showLogoutProgress from stacking a second dialog.
     */
    private var logoutDialog: AlertDialog? = null

    /**
     * Looked up afresh on each access, so after recreation it finds the restored MapFragment. It
     * is null before onCreate has added one.
     */
    private val mapFragment get() = supportFragmentManager.findFragmentById(R.id.map_fragment_container) as? MapFragment

    /**
     * The map view fragment is a child of MapFragment tagged map_box_fragment. The result is null
     * when either lookup misses.
     */
    private val mapBoxFragment
        get() = mapFragment?.childFragmentManager?.findFragmentByTag("map_box_fragment") as? MapBoxFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        bottomNavigation = findViewById(R.id.bottom_navigation)
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        // The activities sub-menu is created in code inside the drawer's menu and then filled from
        // its own resource, so it must exist before it is registered below.
        val activities = navigationView.menu.addSubMenu(Menu.NONE, R.id.navigation_activities, Menu.NONE, R.string.activities)
        menuInflater.inflate(R.menu.appbuilder__menu__activities, activities)

        // The three registrations let the manager turn an item id from any of these menus into a
        // module fragment, and tell bottom-bar items apart through isBottomBarItemId.
        menuManager = NavigationMenuManager(this)
        menuManager.setCallback(this)
        menuManager.registerMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigation.menu)
        menuManager.registerMenu(R.menu.appbuilder__menu__main, navigationView.menu)
        menuManager.registerMenu(R.menu.appbuilder__menu__activities, activities)
        bottomNavigation.setOnItemSelectedListener { item -> openItem(item, null) }
        // Tapping the bottom item that is already selected pops every pushed module, which returns
        // to that tab's root.
        bottomNavigation.setOnItemReselectedListener { clearBackStack() }
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            openItem(item, null)
        }

        // Two moments make the map follow the module's configuration: a module resuming in either
        // container, and the map's view being created. The argument false limits these callbacks
        // to fragments held directly by this activity's manager.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is MapFragment) refresh()
            }

            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f.id == R.id.main_fragment_container || f.id == R.id.main_fragment_container_overlay) refresh()
            }
        }, false)
        // Pushes and pops also re-apply the current module's map state.
        supportFragmentManager.addOnBackStackChangedListener { refresh() }

        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        // A null value counts as not in progress.
        viewModel.logoutLiveData().observe(this) { inProgress -> showLogoutProgress(inProgress == true) }
        viewModel.verifyUserIsLoggedIn()

        // Only on a fresh start. After recreation the fragment manager restores the map and the
        // modules itself, and the pending dynamic link is dropped instead of handled.
        if (savedInstanceState == null) {
            viewModel.verifyVersion(AppVersionInfo(this).onAppStart())
            // commitNow puts the map in place at once, before the first module opens and its
            // refresh looks up mapFragment.
            supportFragmentManager.beginTransaction().add(R.id.map_fragment_container, MapFragment()).commitNow()
            // The first visible bottom-bar item opens as the start module. If no item is visible,
            // no module opens.
            bottomNavigation.menu.children().firstOrNull { it.isVisible }?.let { openItem(it, null) }
            handleIntent(intent)
            FirebaseAppAnalytics.handleDynamicLink(this)
        } else {
            FirebaseAppAnalytics.dropDynamicLink(this)
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for code that reads it later.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * A page key (IntentFactory.createPageIntent), the assistant's search, a GPX file to import, a
     * reset-password link (scheme app__url_scheme or app_uri_scheme_generic, host
     * app_uri_host_changed_password, query token) or a shared object's link (path /share/{id},
     * query shareToken), a buddy's share link (path /buddybeacon/{id}: the buddy is followed); any
     * other web link opens in the app's web view.
     */
    private fun handleIntent(intent: Intent) {
        val uri = intent.data
        val page = intent.getStringExtra(IntentFactory.EXTRA_PAGE)
        // Branches are tried in order. A page extra wins even on a VIEW intent with data, and the
        // URI checks below run only for ACTION_VIEW with a non-null URI.
        when {
            page != null -> openPage(page, intent)
            intent.action == SEARCH_ACTION -> openPage("map", intent)
            intent.action != Intent.ACTION_VIEW || uri == null -> Unit
            intent.type?.contains("gpx") == true || uri.path?.endsWith(".gpx", ignoreCase = true) == true ->
                GPXDialogFragment.newInstance(uri).show(supportFragmentManager, GPXDialogFragment::class.java.name)
            // isResetPasswordLink already requires a token, so the non-null assertion holds here.
            isResetPasswordLink(uri) ->
                showOverlay(ResetPasswordModuleFragment.newInstance(OAX(this), uri.getQueryParameter("token")!!))
            uri.pathSegments.size == 2 && uri.pathSegments[0] == "share" ->
                navigateTo(DetailPageFragment.newInstance(uri.pathSegments[1], null).apply {
                    requireArguments().putString("ooi_share_token", uri.getQueryParameter("shareToken"))
                }, null)
            // The buddy link needs a BaseFragment as the current module to run its checks.
            // Otherwise nothing happens.
            uri.pathSegments.size == 2 && uri.pathSegments[0] == "buddybeacon" ->
                (currentModule as? BaseFragment)?.let { BuddyBeaconHelper.buddyBeaconWatchingPrelaunchChecks(it, uri.toString()) }
            // Only http and https links reach the web view. Any other scheme is ignored.
            uri.scheme == "http" || uri.scheme == "https" -> navigateTo(WebViewModuleFragment.webPage(uri.toString(), null), null)
        }
    }

    /**
     * Both schemes and the host compare case-insensitively, so for example an upper-case host
     * still matches.
     */
    private fun isResetPasswordLink(uri: Uri): Boolean =
        (uri.scheme.equals(getString(R.string.app__url_scheme), true) || uri.scheme.equals(getString(R.string.app_uri_scheme_generic), true))
            && uri.host.equals(getString(R.string.app_uri_host_changed_password), true) && uri.getQueryParameter("token") != null

    /**
     * The two download pages are always pushed as new modules. Any other key first tries to bring
     * forward an open module with that tag, and only then opens the menu item titled with the key.
     */
    private fun openPage(key: String, data: Intent?) {
        when (key) {
            IntentFactory.PAGE_DOWNLOADS -> navigateTo(OfflineDownloadFragments.newInstance(this, OfflineContentType.OOI), null)
            IntentFactory.PAGE_OFFLINE_MAPS -> navigateTo(OfflineDownloadFragments.newInstance(this, OfflineContentType.MAP), null)
            else -> if (!navigateToTag(key, data)) openModule(key, data)
        }
    }

    /**
     * Showing twice keeps a single dialog, and hiding when none is shown does nothing.
     */
    private fun showLogoutProgress(show: Boolean) {
        if (show && logoutDialog == null) {
            val view = layoutInflater.inflate(R.layout.fragment_progress_dialog, null)
            view.findViewById<TextView>(R.id.message).setText(R.string.logout_in_progress)
            logoutDialog = AlertDialog.Builder(this).setView(view).setCancelable(false).show()
        } else if (!show) {
            logoutDialog?.dismiss()
            logoutDialog = null
        }
    }

    /**
     * The order matters. An open drawer closes first, then the module may consume Back, then a
     * module with a view navigates back itself. Only otherwise does the activity's default pop the
     * back stack or finish.
     */
    override fun onBackPressed() {
        val module = currentModule
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            module is BaseFragment && module.onBackPressed() -> Unit
            // a module without a view of its own (the fullscreen map) is popped like any back stack entry
            module is ModuleFragment && module.view != null -> module.navigateBack()
            else -> super.onBackPressed()
        }
    }

    // Modules ------------------------------------------------------------------------------------

    /** A menu item's module: a bottom-bar item replaces the modules, any other is pushed on them. */
    private fun openItem(item: MenuItem, data: Intent?): Boolean {
        val fm = supportFragmentManager
        val module = menuManager.createFragmentForItemId(item.itemId)
        // If the item has no module, or the state is saved and a commit would throw, the selection
        // is reported as unhandled (false).
        if (module == null || fm.isStateSaved) return false
        // The intent's extras plus its action go into the module's arguments under intent_data for
        // the module to read.
        data?.let { module.requireArguments().putBundle(INTENT_DATA, intentData(it)) }
        // The key serves as both the fragment tag and the back stack name, which is what
        // navigateToTag later searches by.
        val key = keyOf(item)
        val bottomBarItem = menuManager.isBottomBarItemId(item.itemId)
        if (bottomBarItem) {
            // A bottom-bar item starts a new root, so pushed modules are popped first. The item is
            // checked by hand because openItem is also called for intents, not only from the bar's
            // own listener.
            clearBackStack()
            bottomNavigation.menu.findItem(item.itemId)?.isChecked = true
        }
        fm.beginTransaction().replace(R.id.main_fragment_container, module, key).apply {
            // Only items outside the bottom bar go onto the back stack, so popping the back stack
            // never returns to a previous tab.
            if (!bottomBarItem) addToBackStack(key)
        }.commit()
        // Running the transaction now lets callers and refresh see the new module at once.
        fm.executePendingTransactions()
        return true
    }

    private fun openModule(key: String, data: Intent?) {
        menuManager.findMenuItemByTitle(key)?.let { openItem(it, data) }
    }

    /** Entry 0 of the item's array resource (NavigationMenuManager). */
    private fun keyOf(item: MenuItem): String? {
        // For example, an item whose entry name is module_map looks up the array named module_map
        // in this package. A missing array gives id 0 and a null key.
        val arrayId = resources.getIdentifier(resources.getResourceEntryName(item.itemId), "array", packageName)
        return if (arrayId != 0) resources.getStringArray(arrayId)[0] else null
    }

    /** The tag isModuleOpen and navigateToTag know a pushed module by. */
    private fun tagOf(module: Fragment): String = when (module) {
        is MyPageModuleFragment -> "community"
        is TrackRecorderFragment -> "track_recorder"
        else -> module.javaClass.name
    }

    /**
     * A copy of the extras, or an empty bundle when there are none, with the action added under
     * intent_action.
     */
    private fun intentData(intent: Intent) = Bundle(intent.extras ?: Bundle()).apply { putString("intent_action", intent.action) }

    private fun showOverlay(module: Fragment) {
        if (supportFragmentManager.isStateSaved) return
        val tag = tagOf(module)
        // Overlay entries share the main container's back stack, so Back or closeFragment pops
        // them first as the newest entries.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container_overlay, module, tag).addToBackStack(tag).commit()
        supportFragmentManager.executePendingTransactions()
    }

    override fun navigateTo(module: Fragment, sharedElements: List<Pair<View, String>>?) {
        val fm = supportFragmentManager
        if (fm.isStateSaved) return
        // While an overlay is shown, further modules stack in the overlay so they stay above it.
        if (fm.findFragmentById(R.id.main_fragment_container_overlay) != null) {
            showOverlay(module)
            return
        }
        val tag = tagOf(module)
        fm.beginTransaction().setReorderingAllowed(true).apply {
            // Pairs with a null view, or with a view that has no transition name, are skipped,
            // since a shared element needs both.
            sharedElements?.filter { it.first != null && ViewCompat.getTransitionName(it.first!!) != null }
                ?.forEach { addSharedElement(it.first!!, it.second!!) }
        }.replace(R.id.main_fragment_container, module, tag).addToBackStack(tag).commit()
        // A module that navigates on while it starts (inside this call) has its move run right after its own.
        if (navigating) return
        // The flag is cleared in finally, so a throwing transaction cannot block later navigation.
        navigating = true
        try { fm.executePendingTransactions() } finally { navigating = false }
    }

    /**
     * True only while navigateTo runs executePendingTransactions.
     */
    private var navigating = false

    override fun navigateToTag(tag: String, data: Intent?): Boolean {
        val fm = supportFragmentManager
        val module = fm.findFragmentByTag(tag)
        if (module == null || fm.isStateSaved) return false
        // Finds the last entry named with the tag. With entries [a, b, c] and tag b the index is
        // 1, so everything from c on is popped and b is on top. When b is already last, nothing is
        // popped.
        val index = (0 until fm.backStackEntryCount).lastOrNull { fm.getBackStackEntryAt(it).name == tag }
        if (index == null) {
            // A tag found among the fragments but not on the back stack belongs to a root module,
            // so all pushed modules are popped to uncover it.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (index + 1 < fm.backStackEntryCount) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(index + 1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        if (data != null) {
            val bundle = intentData(data)
            // A resumed module may take the data at once. Otherwise the data is stored in the
            // module's arguments, replacing any earlier bundle under intent_data.
            if (!(module is ModuleFragment && module.isResumed && module.consumeIntentData(bundle))) {
                module.arguments?.putBundle(INTENT_DATA, bundle)
            }
        }
        return true
    }

    override fun openModule(key: String) = openModule(key, null)

    override fun isModuleOpen(tag: String): Boolean = supportFragmentManager.findFragmentByTag(tag) != null

    /**
     * The overlay counts first because it lies above the main container.
     */
    override fun getCurrentModule(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.main_fragment_container_overlay)
            ?: supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * POP_BACK_STACK_INCLUSIVE with a null name pops every entry, leaving the root module of the
     * last bottom-bar tab.
     */
    override fun clearBackStack() {
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** Closes the topmost module: the overlay's first, as it was pushed last. */
    override fun closeFragment() {
        val fm = supportFragmentManager
        // popBackStack is asynchronous, unlike the immediate pops elsewhere. The back stack
        // listener calls refresh once the pop has run.
        if (!fm.isStateSaved && fm.backStackEntryCount > 0) {
            fm.popBackStack()
        }
    }

    // Navigation host ----------------------------------------------------------------------------

    override fun exit() = finish()

    /** The bottom bar lies below the containers, so modules need no room for it. */
    override fun getNavigationInsets() = NavigationInsets(false, 0)

    /**
     * Needs both the current module and the map to have views. Whichever view is created second
     * triggers the refresh that applies the module's map configuration, using the zero insets from
     * getNavigationInsets.
     */
    override fun refresh() {
        val module = (currentModule as? ModuleFragment)?.takeIf { it.view != null } ?: return
        val map = mapFragment ?: return
        if (map.view != null) map.applyState(module.mapUIConfiguration, navigationInsets)
    }

    override fun openDrawer() = drawerLayout.openDrawer(GravityCompat.START)

    // Map control --------------------------------------------------------------------------------

    override fun fetchMapBox(mapBoxResultListener: ResultListener<MapBoxFragment.MapBoxController>) {
        // Without a map fragment, the listener is never called.
        mapFragment?.withMapBoxFragment(mapBoxResultListener)
    }

    override fun addMapLayer(mapFragmentListener: MapFragment.MapFragmentListener) {
        // Adding the same listener twice keeps one entry, so the listener receives each event only
        // once.
        if (mapFragmentListener !in mapLayers) mapLayers.add(mapFragmentListener)
    }

    override fun removeMapLayer(mapFragmentListener: MapFragment.MapFragmentListener) {
        mapLayers.remove(mapFragmentListener)
    }

    override fun setMapVisible(visible: Boolean) {
        // INVISIBLE keeps the map laid out, unlike GONE, so it can show again without a new layout
        // pass.
        findViewById<View>(R.id.map_fragment_container).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun isFullscreen(): Boolean = mapFragment?.isFullscreen == true

    override fun setMapScrollable(scrollable: Boolean) {
        mapBoxFragment?.setScrollingEnabled(scrollable)
    }

    /** The map shows a snippet's card, which the module's map controls make room for. */
    override fun isMapReady(): Boolean =
        (currentModule?.childFragmentManager?.findFragmentByTag("map_snippet") as? MapSnippetFragment)?.snippet != null

    // The map's events go to the map layers ------------------------------------------------------

    override fun exitFullscreen() {
        (currentModule as? ModuleFragment)?.exitFullscreen()
    }

    /**
     * Fullscreen requests are forwarded to the current module. Nothing happens when it is not a
     * ModuleFragment.
     */
    override fun enterFullscreen() {
        (currentModule as? ModuleFragment)?.enterFullscreen()
    }

    /**
     * Each event goes to every layer in registration order.
     */
    override fun onMapEvent(mapFragment: MapFragment, event: MapFragment.MapFragmentEvent?) =
        mapLayers.forEach { it.onMapEvent(mapFragment, event) }

    override fun onMapLayerChanged(mapFragment: MapFragment, trackingMode: TrackingMode?) =
        mapLayers.forEach { it.onMapLayerChanged(mapFragment, trackingMode) }

    override fun onMarkerClicked(mapFragment: MapFragment, refId: String?, marker: Marker?) =
        mapLayers.forEach { it.onMarkerClicked(mapFragment, refId, marker) }

    /**
     * The first layer that returns a view supplies the info window, and later layers are not
     * asked.
     */
    override fun getMarkerInfoView(mapFragment: MapFragment, refId: String?, marker: Marker?): View? =
        mapLayers.firstNotNullOfOrNull { it.getMarkerInfoView(mapFragment, refId, marker) }

    override fun onMarkerInfoWindowClicked(mapFragment: MapFragment, refId: String?, marker: Marker?) =
        mapLayers.forEach { it.onMarkerInfoWindowClicked(mapFragment, refId, marker) }

    override fun onMarkerInfoWindowLongClicked(mapFragment: MapFragment, refId: String?, marker: Marker?) =
        mapLayers.forEach { it.onMarkerInfoWindowLongClicked(mapFragment, refId, marker) }

    override fun onLocationChanged(mapFragment: MapFragment, location: Location?) =
        mapLayers.forEach { it.onLocationChanged(mapFragment, location) }

    override fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet?) =
        mapLayers.forEach { it.onSnippetClicked(mapFragment, snippet) }

    /**
     * Every layer is asked, even after one has handled the press, because the call comes before ||
     * handled. The result is true when at least one layer returned true.
     */
    override fun onMapLongPressed(mapFragment: MapFragment, latLng: LatLng?): Boolean =
        mapLayers.fold(false) { handled, layer -> layer.onMapLongPressed(mapFragment, latLng) || handled }

    override fun onSnippetLongPressed(mapFragment: MapFragment, snippet: OoiSnippet?, latLng: LatLng?): Boolean =
        mapLayers.fold(false) { handled, layer -> layer.onSnippetLongPressed(mapFragment, snippet, latLng) || handled }

    override fun onSnippetDragged(mapFragment: MapFragment, snippet: OoiSnippet?, from: LatLng?, to: LatLng?) =
        mapLayers.forEach { it.onSnippetDragged(mapFragment, snippet, from, to) }

    override fun onSegmentClicked(mapFragment: MapFragment, snippet: Segment?, latLng: LatLng?) =
        mapLayers.forEach { it.onSegmentClicked(mapFragment, snippet, latLng) }

    override fun onSnippetsClicked(mapFragment: MapFragment, latLng: LatLng?, snippets: List<OoiSnippet>?) =
        mapLayers.forEach { it.onSnippetsClicked(mapFragment, latLng, snippets) }

    /**
     * As with marker info views, the first non-null snippet view wins.
     */
    override fun getSnippetInfoView(mapFragment: MapFragment, snippet: OoiSnippet?): View? =
        mapLayers.firstNotNullOfOrNull { it.getSnippetInfoView(mapFragment, snippet) }

    override fun onSnippetInfoClicked(mapFragment: MapFragment, snippet: OoiSnippet?) =
        mapLayers.forEach { it.onSnippetInfoClicked(mapFragment, snippet) }

    override fun onSegmentLongClicked(mapFragment: MapFragment, snippet: Segment?, latLng: LatLng?) =
        mapLayers.forEach { it.onSegmentLongClicked(mapFragment, snippet, latLng) }

    override fun onSnippetsLongClicked(mapFragment: MapFragment, latLng: LatLng?, snippets: List<OoiSnippet>?) =
        mapLayers.forEach { it.onSnippetsLongClicked(mapFragment, latLng, snippets) }

    override fun onSnippetInfoLongClicked(mapFragment: MapFragment, snippet: OoiSnippet?) =
        mapLayers.forEach { it.onSnippetInfoLongClicked(mapFragment, snippet) }

    override fun onSnippetInfoWindowClosed(mapFragment: MapFragment, snippet: OoiSnippet?) =
        mapLayers.forEach { it.onSnippetInfoWindowClosed(mapFragment, snippet) }

    override fun onOfflineAvailabilityChanged(mapFragment: MapFragment, dark: Boolean) =
        mapLayers.forEach { it.onOfflineAvailabilityChanged(mapFragment, dark) }

    /**
     * Lists the menu's items by index, hidden ones included.
     */
    private fun Menu.children() = (0 until size()).map { getItem(it) }

    companion object {
        /**
         * The action an assistant search starts the app with. handleIntent opens the map page for
         * it.
         */
        const val SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION"
        /**
         * The arguments key under which modules find the bundle built by intentData.
         */
        private const val INTENT_DATA = "intent_data"
    }
}
