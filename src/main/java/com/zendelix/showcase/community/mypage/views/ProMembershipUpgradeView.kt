/*
 * A PRO upgrade banner that starts hidden and is set up on each apply call from purchase
 * availability, a resource flag and the user's membership. It stays hidden when upgrades are
 * unavailable, the dms__enabled flag is true, or the user is PRO+. Otherwise it shows a PRO+ offer
 * to PRO members and a PRO teaser to everyone else. On the shown paths apply installs a click
 * handler and logs an impression. The click handler sends OPEN_PRO_LANDING to the listener, and
 * both click and impression logging depend on the listener's exact runtime class.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import com.zendelix.showcase.framework.extensions.isProPlusUser
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.AppAnalytics.ProImpression
import com.zendelix.showcase.billing.PurchaseSettings
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.map.items.MapLayerBanner
import com.zendelix.showcase.modules.MyPageModuleFragment

/**
 * Displays some information about PRO memberships.
 */
class ProMembershipUpgradeView : ConstraintLayout, MyPageView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        init(context)
    }

    private var listener: MyPageActionListener? = null

    /**
     * These three views are looked up in init and stay null if the layout lacks those ids, so
     * every use is a safe call.
     */
    private var proImageView: ImageView? = null
    private var advantageTextView: TextView? = null
    private var buttonUpgrade: TextView? = null

    private fun init(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)

        proImageView = findViewById(R.id.pro_image)
        // Tints the PRO image white with SRC_ATOP, drawing it over the pro_visual background set
        // below.
        proImageView?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        advantageTextView = findViewById(R.id.advantage_view)
        buttonUpgrade = findViewById(R.id.button_upgrade)

        setBackgroundResource(R.drawable.pro_visual)

        isVisible = false

        // On API 29 and up this keeps force dark from recolouring the banner's fixed visual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        val context = context
        // Returns before the click listener is set. A handler installed by an earlier apply stays
        // attached to the now hidden view.
        if (!PurchaseSettings.proAccountUpgradesAvailable(context) || resources.getBoolean(
                R.bool.dms__enabled)
        ) {
            this.isVisible = false
            return
        }

        // Replaced on every apply. It reads listener when the click happens, not when apply ran.
        setOnClickListener {
            // Compares exact classes, so a subclass or any other listener logs no click. The
            // landing action below is still sent.
            when (listener?.javaClass) {
                MapLayerBanner::class.java -> {
                    AppAnalytics.proBannerClick(ProImpression.MAP_LAYER_BANNER)
                }
                MyPageModuleFragment::class.java -> {
                    AppAnalytics.proBannerClick(ProImpression.MY_PAGE)
                }
            }

            listener?.onMyPageAction(MyPageAction.OPEN_PRO_LANDING)
        }

        // Checked before isProUser, so a membership for which both are true stays hidden.
        if (user?.membership?.isProPlusUser() == true) {
            this.isVisible = false
        } else if (user?.membership?.isProUser == true) {
            proImageView?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
            advantageTextView?.setText(R.string.pro_plus_advantage_message)

            this.isVisible = true
            buttonUpgrade?.setText(R.string.button_label_moreinfo)
            // Runs on every apply that shows the banner, so repeated binds log repeated
            // impressions.
            when (listener?.javaClass) {
                MapLayerBanner::class.java -> {
                    AppAnalytics.proBannerImpression(ProImpression.MAP_LAYER_BANNER)
                }
                MyPageModuleFragment::class.java -> {
                    AppAnalytics.proBannerImpression(ProImpression.MY_PAGE)
                }
            }
        } else {
            proImageView?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
            advantageTextView?.setText(R.string.teaser_pro_title)

            this.isVisible = true
            buttonUpgrade?.setText(R.string.button_label_moreinfo)
            when (listener?.javaClass) {
                MapLayerBanner::class.java -> {
                    AppAnalytics.proBannerImpression(ProImpression.MAP_LAYER_BANNER)
                }
                MyPageModuleFragment::class.java -> {
                    AppAnalytics.proBannerImpression(ProImpression.MY_PAGE)
                }
            }
        }
    }

    /**
     * Impressions use the listener set at apply time, so providing it after apply skips that
     * impression but still takes effect for clicks.
     */
    override fun provideListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

}
