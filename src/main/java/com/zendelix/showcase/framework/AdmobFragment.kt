/*
 * Builds a fragment whose view is one banner inside a full-width frame. newInstance stores the
 * banner type and position in the arguments bundle. onCreateView reads them back, defaulting to
 * EXTERNAL and 0 when they are missing, wraps an AdMobView built from them, and passes the
 * fragment and the banner to AdViewHelper.adaptToState.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.showcase.framework.views.AdMobView

class AdmobFragment : BaseFragment() {

    companion object {

        private const val ARG_BANNER_TYPE = "arg_banner_type"
        private const val ARG_BANNER_POSITION = "arg_banner_position"

        @JvmStatic
        fun newInstance(bannerType: AdViewHelper.BannerType, position: Int): AdmobFragment {
            return AdmobFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_BANNER_TYPE, bannerType)
                    putInt(ARG_BANNER_POSITION, position)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A missing bundle, a missing key or a value of another type all fall back to EXTERNAL, so
        // a banner is still built.
        val bannerType =
            arguments?.getSerializable(ARG_BANNER_TYPE) as? AdViewHelper.BannerType
                ?: AdViewHelper.BannerType.EXTERNAL
        val position = arguments?.getInt(ARG_BANNER_POSITION, 0) ?: 0
        // Without an attached context no view is created and null is returned.
        val context = context ?: return null

        return FrameLayout(context).apply {
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val adMobView = AdMobView(context, bannerType, position)
            addView(
                adMobView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply {
                    setMargins(
                        0,
                        DisplayUtils.dpToPx(context, 30f),
                        0,
                        DisplayUtils.dpToPx(context, 30f)
                    )
                }
            )
            // Inside apply, `this` is the FrameLayout, so the fragment must be named explicitly.
            AdViewHelper.adaptToState(this@AdmobFragment, adMobView)
        }
    }
}
