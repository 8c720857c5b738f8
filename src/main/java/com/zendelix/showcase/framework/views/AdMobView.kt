/*
 * Wraps a single lazily built AdView in a frame. The secondary constructor fixes the banner type
 * and position. The first loadAd call builds, sizes and attaches the AdView, and every call after
 * that reuses it and only sends a fresh AdRequest.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.AdViewHelper

/**
 * An AdMob banner of a [AdViewHelper.BannerType]; the unit id is entry [position] (wrapping) of
 * the type's id array. Nothing is requested before [loadAd].
 */
class AdMobView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Stays EXTERNAL when the view is inflated from XML or made with the context-only constructor,
     * so the external id array and the smart banner size apply.
     */
    private var bannerType = AdViewHelper.BannerType.EXTERNAL
    private var position = 0
    private var adView: AdView? = null

    constructor(context: Context, bannerType: AdViewHelper.BannerType, position: Int) : this(context) {
        this.bannerType = bannerType
        this.position = position
    }

    fun loadAd() {
        // The elvis keeps one AdView. Later calls skip the whole apply block, so the unit id and
        // size chosen here never change.
        val view = adView ?: AdView(context).apply {
            val ids = resources.getStringArray(
                when (bannerType) {
                    AdViewHelper.BannerType.ZENDELIX_INTERNAL -> R.array.firebase__admob__banner_id_internal
                    AdViewHelper.BannerType.DISCOVER -> R.array.firebase__admob__banner_id_discover
                    else -> R.array.firebase__admob__banner_id_external
                }
            )
            // With three ids, position 4 picks index 1 and position 2 picks index 2.
            adUnitId = ids[position % ids.size]
            // Only EXTERNAL_SMALL gets the fixed BANNER size; ZENDELIX_INTERNAL and DISCOVER use
            // SMART_BANNER like EXTERNAL.
            adSize = if (bannerType == AdViewHelper.BannerType.EXTERNAL_SMALL) AdSize.BANNER else AdSize.SMART_BANNER
            adView = this
            this@AdMobView.addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        }
        view.loadAd(AdRequest.Builder().build())
    }
}
