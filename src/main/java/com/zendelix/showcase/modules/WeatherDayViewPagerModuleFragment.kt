/*
 * Shows a swipeable ten-day forecast for one ooi, starting on a chosen day. newInstance packs the
 * id, type, day and title into arguments, and onCreate reads them back. onCreateView inflates the
 * layout and builds the inner adapter, whose pages are WeatherDayPageFragment instances indexed by
 * day. It then selects the requested day and links a TabLayout to the pager. onCreate must run
 * before onCreateView because the adapter needs the id and type.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ModuleFragment

class WeatherDayViewPagerModuleFragment: ModuleFragment() {

    private var ooiId: String? = null

    private var ooiType: OoiType = OoiType.OTHER

    /**
     * Index of the page to select, with 0 meaning today; it stays -1 when no weather_day argument
     * exists.
     */
    private var currentDay = -1

    private var pager: ViewPager? = null
    private var pagerDots: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = arguments?.getString("ooi_id")
        // Relies on ooi_type being present, as newInstance always stores it; a missing value makes
        // this non-null cast throw.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        currentDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_view_pager_module, inflater, container)
        val rootView = layoutHolder.containerView

        setupToolbar(rootView?.findViewById(R.id.toolbar))

        // Look up the ViewPager...
        pager = rootView.findViewById(R.id.weather_day_view_pager)

        // The pager adapter, which provides the pages to the view pager widget.
        ooiId?.let { ooiId ->
            val pagerAdapter = ScreenSlidePagerAdapter(
                childFragmentManager,
                ooiId,
                ooiType
            )
            // Without an ooi_id no adapter is set and the pager stays empty.
            pager?.adapter = pagerAdapter
        }
        // Selection happens after the adapter is attached, so the requested day maps to an
        // existing page.
        pager?.setCurrentItem(currentDay)

        pagerDots = rootView.findViewById(R.id.weather_day_view_pager_dots)
        // The TabLayout takes its tabs and titles from the adapter's getPageTitle, and the true
        // flag keeps it in step when the adapter changes.
        pagerDots?.setupWithViewPager(pager, true)

        onViewAttached(rootView)
        return rootView
    }

    /**
     * A simple pager adapter that represents ten [WeatherDayPageFragment] objects, in
     * sequence.
     */
    private inner class ScreenSlidePagerAdapter(
        fragmentManager: FragmentManager,
        val ooiId: String,
        val ooiType: OoiType
    ) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * The position doubles as the day offset passed to the page, together with a null title.
         */
        override fun getItem(position: Int): Fragment {
            return WeatherDayPageFragment.newInstance(ooiId, null, ooiType, position)
        }

        /**
         * Always exactly ten pages, positions 0 to 9, matching the offsets that getPageTitle
         * formats.
         */
        override fun getCount(): Int {
            return 10
        }

        /**
         * Titles are computed relative to the current time on each call. Position 3 formats now
         * plus 3 × 86,400,000 ms as an abbreviated weekday and date, while positions 0 and 1 use
         * fixed strings.
         */
        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> getString(R.string.today)
            1 -> getString(R.string.tomorrow)
            else -> DateUtils.formatDateTime(
                context, System.currentTimeMillis() + position * DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
            )
        }
    }

    companion object {
        fun newInstance(
            ooiId: String,
            moduleTitle: String?,
            ooiType: OoiType,
            day: Int
        ): WeatherDayViewPagerModuleFragment {
            val fragment = WeatherDayViewPagerModuleFragment()
            val args = Bundle()
            // Exactly one title key is stored: the given text, or the weather_forecast resource id
            // when no text is passed.
            if (moduleTitle != null) {
                args.putString("module_title", moduleTitle)
            } else {
                args.putInt("module_title_id", R.string.weather_forecast)
            }
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", day)
            fragment.arguments = args
            return fragment
        }
    }
}
