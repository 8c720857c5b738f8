package com.zendelix.showcase

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.zendelix.mountnpass.R
import com.zendelix.showcase.MainActivity
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.modules.TrackRecorderFragment
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.framework.extensions.isProPlusUser
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.viewmodel.MainActivityViewModel
import com.zendelix.standin.ContentServices
import com.zendelix.standin.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app launched from its start, with the few steps a user takes (shared by the job tests). */
class AppRun(intent: Intent? = null) {

    init {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // the app runs online
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    /** The time each idle lets pass (animations and delayed posts end only as the clock moves). */
    var tick: Duration = Duration.ZERO

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    val module: Fragment get() = activity.currentModule!!

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(tick)

    fun await(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what; shown: ${texts()}")
    }

    /** A user without stored log-in is logged out at start, which clears recent searches and the repositories. */
    fun awaitStartLogout() = await("logout at start") { ViewModelProvider(activity)[MainActivityViewModel::class.java].logoutLiveData().value == false }

    fun bottomBar(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    fun drawer(id: Int) {
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    fun back() {
        activity.onBackPressed()
        idle()
    }

    /** The first added fragment of this type, searched through every fragment manager. */
    fun <T : Fragment> fragment(type: Class<T>, fragments: List<Fragment> = activity.supportFragmentManager.fragments): T? =
        fragments.firstNotNullOfOrNull { if (type.isInstance(it) && it.isAdded) type.cast(it) else fragment(type, it.childFragmentManager.fragments) }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View = activity.window.decorView): List<String> =
        views(root).filter { it.isShown && it is TextView && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    fun shown(text: String) = texts().any { it == text }

    /** The shown view with this text (the last one drawn), or its clickable parent. */
    fun find(text: String, root: View = activity.window.decorView): View {
        var v: View = views(root).lastOrNull { it.isShown && it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no shown '$text' in ${texts()}")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }

    fun tap(text: String, root: View = activity.window.decorView) {
        find(text, root).performClick()
        idle()
    }

    fun tap(id: Int) {
        views().last { it.id == id && it.isShown }.performClick()
        idle()
    }

    /** The shown views with a fill drawn over the middle of this view (later in drawing order: by z, then by place). */
    fun over(view: View): List<View> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2
        val y = at[1] + view.height / 2
        fun path(v: View) = generateSequence(v) { it.parent as? View }.toList().reversed()
        fun drawnAfter(a: View): Boolean {
            val pa = path(a)
            val pb = path(view)
            val i = pa.indices.firstOrNull { it >= pb.size || pa[it] !== pb[it] } ?: return false
            if (i >= pb.size) return false
            val parent = pa[i - 1] as ViewGroup
            return if (pa[i].z != pb[i].z) pa[i].z > pb[i].z else parent.indexOfChild(pa[i]) > parent.indexOfChild(pb[i])
        }
        fun opaque(bg: Drawable?) = when (bg) {
            null -> false
            is ColorDrawable -> bg.alpha > 0
            is MaterialShapeDrawable -> (bg.fillColor?.defaultColor ?: 0) ushr 24 > 0
            is RippleDrawable -> bg.numberOfLayers > 0
            else -> true
        }
        return views(view.rootView).filter { v ->
            val vat = IntArray(2).also { v.getLocationInWindow(it) }
            v.isShown && v.alpha > 0 && opaque(v.background) && x in vat[0] until vat[0] + v.width && y in vat[1] until vat[1] + v.height && drawnAfter(v)
        }
    }

    /** The view of this type in the root lies below the root's view with this id. */
    fun below(root: View, id: Int, type: Class<out View>): Boolean {
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        val above = root.findViewById<View>(id)
        return top(views(root).first { type.isInstance(it) }) >= top(above) + above.height
    }

    /** The test's own purchase of Pro (or Pro+) for the logged-in user: the store confirms it, the app validates it and syncs. */
    fun buyPro(server: StandInServer, product: ProductIdentifier = ProductIdentifier.SUBSCRIPTION_PRO) {
        val token = "pro-" + System.nanoTime()
        ContentServices.confirmedPurchases(server).add(token)
        val sku = product.skuId(activity)
        ViewModelProvider(activity)[BillingViewModel::class.java]
            .onPurchasesUpdated(listOf(Purchase("""{"productId":"$sku","purchaseToken":"$token","orderId":"GPA.$token","purchaseState":1}""", "")))
        await("$product membership") {
            UserRepositoryLiveData.getInstance(activity.application).value?.membership?.let {
                if (product == ProductIdentifier.SUBSCRIPTION_PRO_PLUS) it.isProPlusUser() else it.isProUser
            } == true
        }
    }
}

/** Bernd logged in and the app started on its track recorder (location granted), with seed tour 2001's line to walk along. */
fun recorderRun(): Pair<AppRun, List<ApiLocation>> {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val oa = OAX(application)
    CommunityUserApi(oa, oa.configuration).login("bernd", "edelweiss").sync()
    val line = (oa.contents().loadOoi("2001").sync() as Tour).geoJson.joinedCoordinates()
    val app = AppRun()
    app.bottomBar(R.id.menu_item_track_recorder)
    app.await("the recorder") { app.module is TrackRecorderFragment }
    return app to line
}
