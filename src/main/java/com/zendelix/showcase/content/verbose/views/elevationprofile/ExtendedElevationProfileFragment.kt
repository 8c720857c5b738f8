/*
 * Shows a tour's elevation profile in a dialog, with way info, extended mode and touch-anywhere
 * interaction. newInstance stores only the tour id. onCreateView reads that id back, asks the view
 * model for the tour, and feeds each non-null tour it emits into the profile view.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.api.viewmodel.ExtendedElevationProfileViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * A tour's elevation profile with its way types, large.
 */
class ExtendedElevationProfileFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val profile = ElevationProfileView(requireContext()).apply {
            setWithWayInfo(true)
            setExtendedElevationProfile(true)
            setInteractionMode(ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE)
        }
        ViewModelProvider(this).get(ExtendedElevationProfileViewModel::class.java)
            .tour(requireArguments().getString(ARG_TOUR_ID)!!)
            .observe(viewLifecycleOwner) { tour -> tour?.let { profile.setData(it) } }
        return FrameLayout(requireContext()).apply {
            addView(profile, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 300)))
        }
    }

    companion object {
        private const val ARG_TOUR_ID = "tour_id"

        @JvmStatic
        fun newInstance(tour: Tour) = ExtendedElevationProfileFragment().apply {
            arguments = Bundle().apply { putString(ARG_TOUR_ID, tour.id) }
        }
    }
}
