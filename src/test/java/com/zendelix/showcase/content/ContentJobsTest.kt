package com.zendelix.showcase.content

import android.Manifest
import android.content.Intent
import android.view.MenuItem
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.showcase.map.MyMapModuleFragment
import com.zendelix.showcase.modules.WeatherDayViewPagerModuleFragment
import com.zendelix.showcase.viewmodel.OoiDetailedViewModel
import java.time.LocalDate
import java.time.ZoneOffset
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zendelix.showcase.content.DiscoverPageIntents
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.AppRun
import com.zendelix.showcase.trackrecorder.Walk
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.community.ProLandingSliderDialogFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.modules.AvalancheLegendBottomSheetDialogFragment
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.Flight3DModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.modules.OoiModules
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.modules.WeatherModuleFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An object's page opened through its share link, as a link from outside opens it. */
internal fun AppRun.open(server: StandInServer, id: String) {
    activity.onNewIntent(IntentFactory.createLinkIntent(activity, Uri.parse(server.url("/share/$id"))))
    idle()
}

internal fun AppRun.toolbarAction(id: Int) {
    module.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    idle()
}

internal fun AppRun.closeKnowledgePage() {
    fragment(KnowledgePageFragment::class.java)!!.requireView().findViewById<View>(R.id.knowledge_page_close).performClick()
    idle()
}

/** The titles of the shown list module's objects. */
internal fun AppRun.snippetTitles() = ((module as? MapListModuleFragment)?.childFragmentManager?.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?)
    ?.snippets.orEmpty().map { it.title }

/** The content jobs D1-D7 (and C3's related content) run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {

    private val server = StandInServer.start()

    @Before
    fun reset() = server.reset()

    private fun AppRun.open(id: String) = open(server, id)

    @Test
    fun discoverPageOpensATourWhosePageOpensItsReviewsAndWeather() {
        val app = AppRun()
        // D6: the discover page's header and its featured tours
        app.await("discover page") { app.shown("Lakes, huts and the Rotkar above Kargau.") && app.shown("Rotkar via Feldalm") }
        // C3 + D6: a page widget's "See all" opens its list
        app.await("page widget") { app.module.childFragmentManager.findFragmentByTag("0__0")?.view?.let { app.texts(it).contains("See all") } == true }
        app.tap("See all", app.module.childFragmentManager.findFragmentByTag("0__0")!!.requireView())
        app.await("the widget's list") { app.module is MapListModuleFragment && app.snippetTitles() == listOf("Lindtal highlights") }
        app.back()
        app.await("discover page again") { app.shown("Rotkar via Feldalm") }

        // D1: a featured tour opens its page with the header, rating and a row per content action
        app.tap("Rotkar via Feldalm")
        val rows = listOf("Details", "Reviews", "Questions", "My Map", "10-day forecast", "Photo: Tourismusverband Lindtal")
        app.await("tour page") { app.module is DetailPageFragment && rows.all(app::shown) }
        // its overflow menu rows are dark on a light popup
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Light, app.module.requireView().findViewById<Toolbar>(R.id.toolbar).popupTheme)
        // the description dialog has room for its text and its OK
        app.tap(R.id.detail_page_description)
        val description = app.fragment(DiscoverPageIntents::class.java)!!.requireView()
        assertTrue(description.width >= 280 * app.activity.resources.displayMetrics.density)
        // its OK, a borderless coloured button, has its text in the accent colour
        assertEquals(ContextCompat.getColor(app.activity, R.color.accent), description.findViewById<Button>(R.id.description_close).currentTextColor)
        description.findViewById<Button>(R.id.description_close).performClick()
        app.idle()

        // D3: the reviews of the tour
        app.tap("Reviews")
        app.await("reviews") { app.fragment(OoiCommentsAndTasksModuleFragment::class.java) != null && app.shown("Rate it") && app.shown("Bernd") }
        app.back()

        // D5: the 10-day forecast of the tour's start
        app.tap("10-day forecast")
        app.await("forecast") { app.module is WeatherModuleFragment && app.shown("Tomorrow") }
        app.await("weather icons") { app.views().filter { it.id == R.id.weather_module_day_icon }.let { icons -> icons.isNotEmpty() && icons.all { (it as ImageView).drawable != null } } }

        // C3: another tour's related content lists its related objects
        app.open("2001")
        app.await("tour page") { app.shown("Kargsee and Kargauer Hütte") && app.shown("Related content") }
        app.tap("Related content")
        app.await("related objects") { app.snippetTitles() == listOf("Kargsee", "Kargauer Hütte") }
    }

    @Test
    fun withAGpsFixTheDiscoverCardsShowTheirDistanceAndAListWithoutPointNone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val app = AppRun()
        app.bottomBar(R.id.menu_item_map)
        Walk(app.activity.application, emptyList()).fix(ApiLocation(47.4300, 11.0750))
        app.bottomBar(R.id.menu_item_discover)
        // tour 2001 starts 1.3 km away (in the locale's miles); the list Lindtal highlights has no point
        app.await("distances") { app.shown("0.8 mi away") && app.shown("Lindtal highlights") }
        assertTrue(app.shown("n/a away"))
    }

    @Test
    fun avalancheReportsConditionRisksAndTheTours3dFlightForProPlus() {
        val app = AppRun()
        // D4: the avalanche reports of the regions; one opens with its danger levels and legend
        app.drawer(R.id.menu_item_avalanche_reports)
        app.await("avalanche reports") { app.shown("Lindtal north") && app.shown("Lindtal south") }
        app.tap("Lindtal north")
        app.await("report") { app.module is OoiModules && app.shown("All day") && app.shown("Updated February 1, 2024") }
        // the single report keeps its region's title above its texts
        assertTrue(app.shown("Lindtal north") && app.shown("Wind slabs on shady slopes above 2000 m.") && app.shown("Slowly decreasing danger."))
        // the legend of the danger levels
        app.tap(R.id.avalanche_region_legend_btn)
        app.await("legend") { app.fragment(AvalancheLegendBottomSheetDialogFragment::class.java) != null }
        app.back()
        app.back()
        app.back()

        // D1: a condition report's page opens its current risks and weather modules
        app.open("2008")
        app.await("condition page") { app.shown("Snow above 2200 m") && app.shown("Current risks") }
        app.tap("Current risks")
        app.await("current risks") { app.shown("Slippery snow fields.") }
        app.back()
        app.tap("Current weather")
        app.await("current weather") { app.shown("Sunny, cold night.") }

        // D1: a hut's page
        app.open("2006")
        app.await("hut page") { app.shown("Kargauer Hütte") && app.shown("10-day forecast") }
        // without community photos no empty frame stands above "Add photo"
        app.await("no community photos") { app.views().any { it.id == R.id.button_create_image && it.isShown && it.top == 0 } }

        app.open("2001")
        app.await("tour page") { app.shown("Kargsee and Kargauer Hütte") && app.shown("10-day forecast") }
        // D7 + D2: without Pro+ the 3D flight shows its upsell knowledge page (in a dialog) instead
        app.toolbarAction(R.id.ooi_menu_start_3D_flight)
        app.await("knowledge page") { app.fragment(KnowledgePageFragment::class.java)?.view?.let { app.texts(it).containsAll(listOf("Fly along the tour", "The 3D flight comes with Pro+.", "Get Pro+")) } == true }
        assertNull(app.fragment(Flight3DModuleFragment::class.java))
        // the card stands on the dimmed screen, not on a dialog panel around it
        assertEquals(app.activity.window.decorView.width, app.fragment(KnowledgePageFragment::class.java)!!.requireView().width)
        // its offer opens on the Pro+ page
        app.tap("Get Pro+", app.fragment(KnowledgePageFragment::class.java)!!.requireView())
        app.await("Pro offer") { app.fragment(ProLandingSliderDialogFragment::class.java)?.view != null }
        assertEquals(1, app.fragment(ProLandingSliderDialogFragment::class.java)!!.requireView().findViewById<ViewPager>(R.id.pro_landing_view_pager).currentItem)
        app.fragment(ProLandingSliderDialogFragment::class.java)!!.dialog!!.onBackPressed()
        app.closeKnowledgePage()

        // D1: "Getting there" > tour planner plans to the tour's start (no location known yet)
        app.toolbarAction(R.id.ooi_menu_plan_a_route)
        val choice = app.fragment(AlertDialogFragment::class.java)!!
        val tour = (app.module as DetailPageFragment).ooi!!
        (app.module as DetailPageFragment).onClick(choice, 0)
        app.idle()
        val planner = app.module as TourPlannerModuleFragment
        assertNull(planner.requireArguments().getParcelable<ApiLocationWrapper>("starting_point"))
        assertEquals(tour.point.latitude, planner.requireArguments().getParcelable<ApiLocationWrapper>("end_point")!!.value().latitude, 1e-9)
    }

    @Test
    fun aForecastsThirdDayOpensWithItsSunriseAndSunset() {
        val app = AppRun()
        app.open("2002")
        app.await("tour page") { app.shown("10-day forecast") }
        app.tap("10-day forecast")
        // D5: the overview lists the days the day pages page through; the third opens on its page
        fun days() = app.views().filter { it.id == R.id.weather_module_day_text && it.isShown }.map { (it as TextView).text.toString() }
        app.await("ten days") { days().size == 10 }
        app.tap(days()[2])
        val day = LocalDate.now(ZoneOffset.UTC).plusDays(2)
        val times = listOf("6:%02d AM".format(30 - day.dayOfYear % 30), "7:30 PM")
        val pager = app.fragment(WeatherDayViewPagerModuleFragment::class.java)!!
        app.await("the third day's sunrise and sunset") {
            pager.childFragmentManager.fragments.firstOrNull { it.arguments?.getInt("weather_day") == 2 }?.view
                ?.let { page -> app.texts(page).map { it.replace('\u202f', ' ') }.containsAll(times) } == true
        }
        assertEquals(2, pager.requireView().findViewById<ViewPager>(R.id.weather_day_view_pager).currentItem)
        // the tabs name their days
        assertEquals("Tomorrow", pager.requireView().findViewById<TabLayout>(R.id.weather_day_view_pager_dots).getTabAt(1)!!.text)
        // its periods: the titled ones head the page with their temperatures, each has a row with its own
        val page = pager.childFragmentManager.fragments.first { it.arguments?.getInt("weather_day") == 2 }.requireView()
        assertEquals(listOf("Morning", "Afternoon", "Evening"), listOf(R.id.weather_period_top_first_title, R.id.weather_period_top_second_title,
            R.id.weather_period_top_third_title).map { page.findViewById<TextView>(it).text.toString() })
        assertTrue(page.findViewById<TextView>(R.id.weather_period_top_first_temperature).text.contains('°'))
        assertEquals(8, app.views(page).count { it.id == R.id.weather_module_period_temperature && (it as TextView).text.contains('°') })
    }

    @Test
    fun withoutProTheMapsDownloadAndMyMapsSwitchOpenTheirOfferPages() {
        val app = AppRun()
        fun offer(vararg texts: String) = app.await("offer page ${texts.toList()}") {
            app.fragment(KnowledgePageFragment::class.java)?.view?.let { app.texts(it).containsAll(texts.toList() + "Get Pro") } == true
        }
        // D2: the map's Download
        app.bottomBar(R.id.menu_item_map)
        app.await("map's download") { app.views().any { it.id == R.id.item_download && it.isShown } }
        app.tap(R.id.item_download)
        offer("Take it with you offline")
        app.closeKnowledgePage()
        // D2: My Map's switch
        app.await("map options") { app.views().any { it.id == R.id.button_additional_map_options && it.isShown } }
        app.tap(R.id.button_additional_map_options)
        app.views().first { (it.tag as? MenuItem)?.itemId == R.id.map_my_map }.performClick()
        app.await("my map") { app.fragment(MyMapModuleFragment::class.java)?.view != null }
        app.tap(R.id.switch_active)
        offer("Your objects on the map")
    }

    @Test
    fun aConditionsCurrentWeatherShowsOnceAfterTheConditionIsLoadedAgain() {
        val app = AppRun()
        app.open("2008")
        app.await("condition page") { app.shown("Current weather") }
        app.tap("Current weather")
        app.await("current weather") { app.shown("Sunny, cold night.") }
        // D1: a reset of the sync manager loads the condition again
        val page = app.module as DetailPageFragment
        var loads = 0
        ViewModelProvider(page)[OoiDetailedViewModel::class.java].loadDetailed("2008", null, null).observe(page) { loads++ }
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(Intent("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"))
        app.await("loaded again") { loads == 2 }
        assertEquals(1, app.texts().count { it == "Sunny, cold night." })
    }
}
