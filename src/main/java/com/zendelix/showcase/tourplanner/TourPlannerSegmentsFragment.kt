/*
 * Shows a tour's segments as a list that can be reordered and deleted, laid over a map. onCreate
 * gets a TourPlannerViewModel that is shared with the parent fragment. onActivityCreated
 * subscribes this fragment to the tour the view model returns. Each non-null tour refreshes the
 * adapter from the view model's segment snippets. Drags and deletes in the list are handed back to
 * the view model, while clicks on a segment or on the map placeholder go to the Listener. On
 * phones, showing the list saves the map camera and fits the map to the tour, and hiding the list
 * moves the camera back to the saved position.
 */
package com.zendelix.showcase.tourplanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.geojson.MapFeatureFactory

/**
 * The fragment is its own Observer of the tour, so onChanged runs on every update that the view
 * model publishes.
 */
class TourPlannerSegmentsFragment : ModuleFragment(), Observer<Tour> {

    private lateinit var formatter: Formatter
    private lateinit var viewModel: TourPlannerViewModel
    private lateinit var segmentsRecyclerViewAdapter: SegmentsRecyclerViewAdapter

    private var tour: Tour? = null
    /**
     * Holds the map centre and zoom captured just before fitting the map to the tour. A null value
     * means that hiding the list leaves the camera where it is.
     */
    private var savedMapCamera: Pair<LatLng, Double>? = null
    private var mapDummyView: View? = null
    private var scrollContainer: NestedScrollView? = null
    private var recyclerView: RecyclerView? = null

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    interface Listener {

        fun onMapDummyClicked(fragment: TourPlannerSegmentsFragment)

        fun onSegmentClicked(
            fragment: TourPlannerSegmentsFragment,
            index: Int,
            snippet: OoiSnippet?
        )
    }

    /**
     * A null tour is ignored. The map zooms right away only if the fragment is both visible and
     * marked visible to the user. The saved camera is then cleared, so this zoom does not count as
     * something to restore later.
     */
    override fun onChanged(data: Tour?) {
        if (data != null) {
            this.tour = data
            segmentsRecyclerViewAdapter.updateData(viewModel.segmentSnippets)
            zoomToBounds(isVisible && userVisibleHint)
            savedMapCamera = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to the parent fragment when there is one, so the planner and
        // this list share the same instance. Without a parent, the fragment gets its own view
        // model.
        viewModel = ViewModelProvider(parentFragment ?: this).get(TourPlannerViewModel::class.java)
        formatter = Formatter.create(requireContext())
        segmentsRecyclerViewAdapter =
            SegmentsRecyclerViewAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder =
            LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

        val activity = requireActivity()
        val isTablet = ScreenUtils.isTablet(activity)

        scrollContainer = holder.findView<NestedScrollView>(R.id.scroll_container)
        (scrollContainer?.layoutParams as? FrameLayout.LayoutParams)?.apply {
            // On phones, 22dp is added below the status bar. For example, at density 2 with a 48px
            // status bar, the top margin is 48 + 44 = 92px.
            topMargin = if (isTablet) {
                DisplayUtils.getStatusBarHeight(requireContext())
            } else {
                DisplayUtils.getStatusBarHeight(requireContext()) +
                    DisplayUtils.dpToPx(requireContext(), 22f)
            }

            scrollContainer?.layoutParams = this
        }

        mapDummyView = holder.findView(R.id.way_point_list_map_dummy)
        mapDummyView?.setOnClickListener {
            listener?.onMapDummyClicked(this)
        }
        if (isTablet) {
            mapDummyView?.visibility = View.GONE
        }

        val recyclerViewContainer: View? =
            holder.findView(R.id.recycler_view_container)
        val displayHeight: Int? = context?.resources?.displayMetrics?.heightPixels
        val mapDummyViewHeight: Int? = mapDummyView?.layoutParams?.height

        // Let the list fill the screen below the status bar and above the navigation bar
        if (displayHeight != null && mapDummyViewHeight != null) {
            recyclerViewContainer?.minimumHeight = displayHeight -
                DisplayUtils.getStatusBarHeight(requireContext()) -
                DisplayUtils.getNavigationBarHeight(activity)
        }

        recyclerView = holder.findView<RecyclerView>(com.zendelix.skyline.R.id.recycler_view)
        // With nested scrolling turned off, the outer NestedScrollView scrolls the list and the
        // map placeholder as one piece of content.
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.apply {
            adapter = segmentsRecyclerViewAdapter
        }

        // Dragging a row passes the old and new adapter positions to viewModel.moveSegment.
        segmentsRecyclerViewAdapter.setDragEnabled(
            recyclerView,
            true
        ) { from: Int, to: Int ->
            viewModel.moveSegment(from, to)
        }
        segmentsRecyclerViewAdapter.itemClickCallback = { position: Int, segment: OoiSnippet? ->
            listener?.onSegmentClicked(this, position, segment)
        }
        // Segments are deleted by id, so the position is not used. A null snippet deletes nothing.
        segmentsRecyclerViewAdapter.itemDeleteCallback = { _: Int, segment: OoiSnippet? ->
            segment?.let { viewModel.deleteSegment(it.id) }
        }

        onViewAttached(holder.containerView)
        return holder.containerView
    }

    /**
     * Leaving the user's view resets the scroll to the top, so the next showing starts at the
     * first segment. The same flag then decides whether to fit the map or restore the camera.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!isVisibleToUser) {
            scrollContainer?.scrollTo(0, 0)
        }
        zoomToBounds(isVisibleToUser)
    }

    /**
     * This does the same as setUserVisibleHint for fragments that are shown or hidden by a
     * transaction.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            scrollContainer?.scrollTo(0, 0)
        }
        zoomToBounds(!hidden)
    }

    /**
     * A camera move that came while the list covered the map: the camera saved before the list
     * was shown is no longer restored.
     */
    fun setMapUpdatePending(pending: Boolean) {
        // Passing false does not touch the saved camera.
        if (pending) savedMapCamera = null
    }

    /**
     * When visible, saves the current camera and fits the map to the tour; when hidden, moves back
     * to the saved camera. Tablets skip both, and so does a list not yet attached (the planner
     * sets the hint while it creates its views).
     */
    fun zoomToBounds(visible: Boolean) {
        // Without an activity, neither the zoom nor the restore happens.
        val activity = activity ?: return
        if (ScreenUtils.isTablet(activity)) return

        if (visible) {
            requestMapResult(
                object : ResultListener<MapBoxFragment.MapBoxController> {
                    // If no map controller is delivered, nothing is saved or fitted.
                    override fun onResult(result: MapBoxFragment.MapBoxController?) { result ?: return
                        val center = result.center
                        val zoom = result.zoom

                        // The camera is saved before the fit, so a later hide can return to it. It
                        // is saved even when no tour has arrived yet, or when the tour has no
                        // bounding box.
                        savedMapCamera = Pair(LatLng(center.latitude, center.longitude), zoom)

                        this@TourPlannerSegmentsFragment.tour?.let {

                            val boundingBox = MapFeatureFactory.getBoundingBox(it)
                            if (boundingBox != null) {
                                val padding = DisplayUtils.dpToPx(
                                    requireContext(),
                                    8f
                                )
                                // Three insets are 8dp and the last one is 450dp. At density 2,
                                // that gives 16px, 16px, 16px and 900px.
                                val edgeInsets = intArrayOf(
                                    padding,
                                    padding,
                                    padding,
                                    DisplayUtils.dpToPx(
                                        requireContext(),
                                        450f
                                    )
                                )
                                result.fitBounds(boundingBox, true, edgeInsets, null)
                            }
                        }
                    }
                }
            )
        } else {
            // Restore the camera saved before zooming to the tour
            savedMapCamera?.let { mapCamera ->
                requestMapResult(
                    ResultListener<MapBoxFragment.MapBoxController> { result ->
                        result?.moveCamera(
                            CameraPosition.Builder()
                                .target(mapCamera.first)
                                .zoom(mapCamera.second)
                                .build()
                        )
                    }
                )
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If there are no arguments, the tour is read-only and the id passed on is null.
        val editable = arguments?.getBoolean("editing_mode", false) ?: false
        val tourId = arguments?.getString("ooi_id")
        // The observer is tied to viewLifecycleOwner, so onChanged runs only while the view and
        // the adapter's RecyclerView exist.
        viewModel.tour(tourId, editable).observe(
            viewLifecycleOwner,
            this
        )
    }

    companion object {

        @JvmStatic
        @Suppress("UNUSED")
        fun newInstance(): TourPlannerSegmentsFragment {
            return TourPlannerSegmentsFragment()
        }
    }

    /**
     * Each field is null when the row layout lacks that id, so code that binds rows has to check
     * for null.
     */
    class SegmentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textIndex: TextView? = itemView.findViewById(R.id.text_segment_index)
        val textSegment: TextView? = itemView.findViewById(R.id.text_segment)
        val dragHandle: View? = itemView.findViewById(R.id.drag_handle)
        val deleteItem: View? = itemView.findViewById(R.id.delete_item)
    }
}
