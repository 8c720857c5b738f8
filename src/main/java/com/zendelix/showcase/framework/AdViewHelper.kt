package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zendelix.mountnpass.R
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.AdMobView

/**
 * A helper class for banner operations
 */
object AdViewHelper {

    /**
     * internalValue is the integer key that from() maps back to a constant. Unknown keys give
     * null.
     */
    enum class BannerType(val internalValue: Int) {

        EXTERNAL(1),
        EXTERNAL_SMALL(2),
        ZENDELIX_INTERNAL(3),
        DISCOVER(4);

        companion object {
            fun from(internalValue: Int): BannerType? =
                values().firstOrNull { it.internalValue == internalValue }
        }
    }

    /**
     * Updates the [AdMobView] banner adapted to the user state (PRO/free)
     *
     * @param fragment the [BaseFragment] to obtain the user state
     * @param adMobView the [AdMobView] to adapt
     */
    @JvmStatic
    fun adaptToState(fragment: BaseFragment, adMobView: AdMobView?) {
        // "!= false" lets a null context through. Only an explicit false resource value disables
        // banners.
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) != false) {
            // The callback reads fragment.context again when it runs, and the context overload
            // proceeds if that context is null.
            UserBarrier.observeProFlag(fragment) { isPro ->
                adaptToState(fragment.context, isPro, adMobView)
            }
        }
    }

    /**
     * Updates the [AdMobView] banner adapted to the user state (PRO/free)
     *
     * @param fragment the [BaseDialogFragment] to obtain the user state
     * @param adMobView the [AdMobView] to adapt
     */
    @JvmStatic
    fun adaptToState(fragment: BaseDialogFragment, adMobView: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) != false) {
            UserBarrier.observeProFlag(fragment) { isPro ->
                adaptToState(fragment.context, isPro, adMobView)
            }
        }
    }

    /**
     * Updates the [AdMobView] banner adapted to the user state (PRO/free)
     *
     * @param context the [Context] to be used for developer settings and resources
     * @param isPro `true` if a PRO user, `false` otherwise
     * @param adMobView the [AdMobView] to adapt
     */
    @JvmStatic
    fun adaptToState(context: Context?, isPro: Boolean?, adMobView: AdMobView?) {
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) != false) {
            adaptToState(context, isPro, CollectionUtils.wrap(adMobView))
        }
    }

    /**
     * Updates all [AdMobView] banners adapted to the user state (PRO/free)
     *
     * @param fragment the [BaseFragment] to obtain the user state
     * @param adMobViews the [List] of [AdMobView] to adapt
     */
    @JvmStatic
    fun adaptToState(fragment: BaseFragment, adMobViews: List<AdMobView?>) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) != false) {
            UserBarrier.observeProFlag(fragment) { isPro ->
                adaptToState(fragment.context, isPro, adMobViews)
            }
        }
    }

    /**
     * Updates all [AdMobView] banner adapted to the user state (PRO/free)
     *
     * @param context the [Context] to be used for developer settings and resources
     * @param isPro `true` if a PRO user, `false` otherwise
     * @param adMobViews the [List] of [AdMobView] to adapt
     */
    @JvmStatic
    fun adaptToState(context: Context?, isPro: Boolean?, adMobViews: List<AdMobView?>) {
        // This is the inverse of the "!= false" checks in the other overloads. A null context does
        // not return here.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // The developer setting hides ads whatever the PRO flag says.
        val hideAds = OAApplication.getDeveloperSettings(context)?.shouldHideAds() == true
        for (adMobView in adMobViews) {
            // A null isPro counts as not PRO, so the banners are shown.
            if (hideAds || isPro != null && isPro) {
                adMobView?.visibility = View.GONE
                // Besides GONE, the view is sized 0×0. A view with no layout params gets new 0×0
                // ones.
                adMobView?.layoutParams = adMobView?.layoutParams?.apply {
                    width = 0
                    height = 0
                } ?: ViewGroup.LayoutParams(0, 0)
            } else {
                adMobView?.visibility = View.VISIBLE
                // loadAd runs on every adaptation that shows the banner, not only the first.
                adMobView?.loadAd()
            }
        }
    }
}
