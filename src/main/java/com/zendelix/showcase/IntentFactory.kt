package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.skyline.SkylineActivity
import com.zendelix.skyline.SkylineLaunchConfig
import com.zendelix.units.UnitSystem

/**
 * The intents the app starts: its own pages in MainActivity, other apps for links, calls, mails
 * and routes, and the Skyline screen.
 */
object IntentFactory {

    /** The extra of a page intent: a module key of the menus, or [PAGE_DOWNLOADS] / [PAGE_OFFLINE_MAPS]. */
    const val EXTRA_PAGE = "page"

    const val PAGE_DOWNLOADS = "downloads"

    const val PAGE_OFFLINE_MAPS = "offline_maps"

    /** Brings MainActivity to the front with the page of the key (e.g. from a notification). */
    @JvmStatic
    fun createPageIntent(context: Context, key: String): Intent =
        Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_PAGE, key)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** The saved objects. */
    @JvmStatic
    fun createDownloadsIntent(context: Context): Intent = createPageIntent(context, PAGE_DOWNLOADS)

    /** The saved map areas, with the download that runs. */
    @JvmStatic
    fun createSaveOfflineIntent(context: Context): Intent = createPageIntent(context, PAGE_OFFLINE_MAPS)

    /** The map, which shows the buddy beacons. */
    @JvmStatic
    fun createIntent(context: Context, snippet: OoiSnippet): Intent = createPageIntent(context, "map")

    /** A link for MainActivity to open (e.g. the target of a dynamic link). */
    @JvmStatic
    fun createLinkIntent(context: Context, link: Uri?): Intent =
        Intent(Intent.ACTION_VIEW, link, context, MainActivity::class.java)

    /** The app that shows the URL, or null when none does (the caller then opens it in the app). */
    @JvmStatic
    fun createUrlIntent(context: Context?, url: String?): Intent? {
        if (context == null || url.isNullOrBlank()) return null
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }

    @JvmStatic
    fun createIntent(youtubeId: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youtubeId"))

    /** The maps app's route to the point. */
    @JvmStatic
    fun createRouteIntent(context: Context, point: ApiLocation): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${point.latitude},${point.longitude}"))

    @JvmStatic
    fun createCallIntent(phone: String?): Intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.orEmpty(), null))

    @JvmStatic
    fun createEmailIntent(context: Context, email: String?): Intent? =
        if (email.isNullOrBlank()) null else Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))

    /** The companion app (package: string resource viewranger__package), null when it is not installed. */
    @JvmStatic
    fun createViewrangerIntent(context: Context): Intent? {
        val id = ResourceUtils.id(context, "viewranger__package", "string")
        return if (id != 0) context.packageManager.getLaunchIntentForPackage(context.getString(id)) else null
    }

    /** The Skyline screen. */
    @JvmStatic
    fun createMainIntent(context: Context, firebaseAnalyticsEnabled: Boolean): Intent {
        val config = object : SkylineLaunchConfig() {
            override val userLikesImperialUnits = Formatter.create(context).unitSystem == UnitSystem.IMPERIAL
            override val persistSkylinePhotos = true
            override val fileProviderAuthority: String? = context.packageName + ".files"
            override val fabColor = ContextCompat.getColor(context, R.color.accent)
            override val isDebugOptionEnabled = OAApplication.getDeveloperSettings(context) != null
            override val isFirebaseAnalyticsEnabled = firebaseAnalyticsEnabled
            override val screenshotWatermark = R.drawable.discover__header_logo
            override val textColor = ContextCompat.getColor(context, R.color.oa_gray_3f)
            override val iconOnWhiteColor = ContextCompat.getColor(context, R.color.primary)
        }
        return Intent(context, SkylineActivity::class.java).putExtras(config.toBundle())
    }
}
