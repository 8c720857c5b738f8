/*
 * Shows the two pro landing pages as a swipeable bottom sheet with dot indicators, opening on a
 * page chosen by the caller, by saved state or by the user's membership. onCreateView wires the
 * pager, adapter and dots, then picks the start page. currentPage is shared by the start-page
 * logic, the page-change listener and onSaveInstanceState, so the page the user swiped to is the
 * one saved. newInstance puts a requested page into the arguments only when it is a valid index
 * for the adapter's two pages.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment

/**
 * Dialog for displaying the pro landing slider as [BaseBottomSheetDialogFragment].
 */
class ProLandingSliderDialogFragment : BaseBottomSheetDialogFragment(), ProLandingFragment.Listener {

    private var viewPager: ViewPager? = null
    private var viewPagerDots: TabLayout? = null

    /**
     * The page to show and to save. It stays in step with swipes through the page-change listener
     * and with membership updates through UserMembershipObserver.
     */
    private var currentPage: Int = 0
    private var pagerAdapter: ProPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AppAnalytics.setScreenName(null, this)

        val view = inflater.inflate(R.layout.fragment_pro_landing_slider, container, false)
        viewPager = view.findViewById(R.id.pro_landing_view_pager)
        // The child fragment manager makes this dialog own the page fragments.
        pagerAdapter = ProPagerAdapter(childFragmentManager)
        viewPager?.adapter = pagerAdapter
        viewPagerDots = view.findViewById(R.id.pro_landing_view_pager_dots)
        // Passing true refreshes the dots whenever the adapter's data changes, so there is one dot
        // for each of the adapter's pages.
        viewPagerDots?.setupWithViewPager(viewPager, true)

        // A missing argument, or missing arguments, gives -1. An argument page takes precedence
        // over a saved page, so the saved-state branch is reached only when no valid page was
        // passed to newInstance.
        currentPage = arguments?.getInt(ARG_CURRENT_PAGE, -1) ?: -1
        if (currentPage == -1) {
            if (savedInstanceState != null) {
                currentPage = savedInstanceState.getInt(ARG_CURRENT_PAGE, 0)
                viewPager?.currentItem = currentPage
            } else {
                // no start page given: pick the page from the user's membership
                SharedUserViewModel.user(this).observe(safeViewLifecycleOwner, UserMembershipObserver())
            }
        } else {
            viewPager?.currentItem = currentPage
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Without this, onSaveInstanceState would store the start page rather than the
                // page the user swiped to.
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }
        })

        return view
    }

    /**
     * Closes the whole sheet when a page fragment raises the Listener callback.
     */
    override fun onDismissRequested() {
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // This is read back in onCreateView only when the arguments carry no start page.
        outState.putInt(ARG_CURRENT_PAGE, currentPage)
    }

    /**
     * Builds each page as a ProLandingFragment whose bundle holds its position. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state.
     */
    class ProPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            val bundle = Bundle().apply {
                putInt("pro_landing_page", position)
            }
            return ProLandingFragment.newInstance(bundle)
        }

        override fun getCount(): Int {
            // Valid page indices are therefore 0 and 1, which matches the range check in
            // newInstance.
            return 2
        }
    }

    private inner class UserMembershipObserver : Observer<User?> {

        override fun onChanged(user: User?) {
            applyMembership(user)
        }

        private fun applyMembership(user: User?) {
            // A user with a pro membership goes to page 1. A null user, a null membership or a
            // non-pro membership goes to page 0.
            currentPage = if (user != null && user.membership != null && user.membership.isProUser) 1 else 0
            viewPager?.currentItem = currentPage
        }

    }

    companion object {
        private const val ARG_CURRENT_PAGE = "current_page"

        /**
         * @param startPage the page of the slider to be opened or NULL (user membership dependent)
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(startPage: Int? = null): ProLandingSliderDialogFragment {
            val bundle = Bundle().apply {
                putBoolean("start_expanded", true)
                // For example, startPage 3 or null stores no key, so onCreateView reads -1 and
                // falls back to saved state or membership.
                if (startPage != null && startPage in 0..1) {
                    putInt(ARG_CURRENT_PAGE, startPage)
                } else {
                    Logger.debug(
                        ProLandingSliderDialogFragment::class.java.name,
                        "Start page is not within possible page index."
                    )
                }
            }
            return ProLandingSliderDialogFragment().apply {
                arguments = bundle
            }
        }
    }

}
