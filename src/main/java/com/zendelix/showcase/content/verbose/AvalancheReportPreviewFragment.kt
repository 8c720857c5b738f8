package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.barrier.OAFragment
import com.zendelix.showcase.viewmodel.AvalancheReportViewModel
import com.zendelix.showcase.content.gallery.DangerImageLoader
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.OoiModules
import kotlin.math.max

/**
 * Preview of the most dangerous [AvalancheReport] of the given reports, shown in a
 * [ThreeColumnTeaserView].
 */
class AvalancheReportPreviewFragment : OAFragment() {

    private var reportIds: ArrayList<String>? = null

    private lateinit var viewModel: AvalancheReportViewModel
    private var teaserView: ThreeColumnTeaserView? = null

    private lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Key must match the one written in newInstance; without it no reports are loaded and the
        // title never becomes clickable.
        reportIds = arguments?.getStringArrayList("ooi_id_list")

        viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)

        dateFormatter = Formatter.create(requireContext()).dateFormatter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        teaserView = ThreeColumnTeaserView(context)

        // Shows BUSY at once; the observer below moves the view to IDLE or ERRONEOUS once the
        // reload answers.
        teaserView?.setLoadingStateOnReloadClickListener {
            teaserView?.setProgressState(LoadingState.BUSY)
            viewModel.tryReload()
        }

        teaserView?.setAdditionalTextOrHide(null)
        teaserView?.setTitle(resources.getString(R.string.avalancheReport))

        return teaserView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no ids nothing is requested, so the view keeps its initial state.
        reportIds?.let { reportIds ->
            viewModel.loadAvalancheReports2(reportIds).observe(safeViewLifecycleOwner, Observer {
                // A null result counts as a failed load.
                if (it != null) {
                    // Got result
                    teaserView?.setProgressState(LoadingState.IDLE)

                    displayReports(it)
                } else {
                    teaserView?.setProgressState(LoadingState.ERRONEOUS)
                }
            })
        }
    }

    private fun displayReports(reports: List<AvalancheReport>?) {
        if (reports == null) return

        var dangerReport: AvalancheReport? = null
        // Starting at 0 with a strict ">" means reports without a danger level, or with level 0 or
        // below, are never chosen, and the earliest of equally dangerous reports wins. If none
        // qualifies, only the plain title is shown.
        var dangerLevel = 0

        // Use the report with the highest danger level
        reports.forEach { report ->
            val danger = LocationConverter.getDanger(report)
            if (danger != null) {
                // Ranks a report by its worse band, e.g. bottom 2, top 3 gives 3.
                val level = max(danger.dangerLevels.bottom, danger.dangerLevels.top)

                if (level > dangerLevel) {
                    dangerReport = report
                    dangerLevel = level
                }
            }
        }

        dangerReport?.let { avalancheReport ->
            val currentReport = avalancheReport.report
            val history = avalancheReport.history
            // history[0] is the second slot and history[1] the third. Missing entries give null,
            // which leaves that icon and its text untouched.
            val secondReport = history.getOrNull(0)
            val thirdReport = history.getOrNull(1)

            // Icons run oldest to newest, so the first icon shows history[1] and the third shows
            // the current report.
            loadAvalancheIcon(teaserView?.firstIcon, thirdReport)
            loadAvalancheIcon(teaserView?.secondIcon, secondReport)
            loadAvalancheIcon(teaserView?.thirdIcon, currentReport)

            thirdReport?.let {
                teaserView?.setThirdReport(
                    boldText = formatDate(it.valid.createdAt),
                    regularText = formatWeekday(it.valid.createdAt)
                ) {
                    openAvalancheReport()
                }
            }
            secondReport?.let {
                teaserView?.setSecondReport(
                    boldText = formatDate(it.valid.createdAt),
                    regularText = formatWeekday(it.valid.createdAt)
                ) {
                    openAvalancheReport()
                }
            }
            currentReport.let {
                teaserView?.setCurrentReport(
                    boldText = formatDate(it.valid.createdAt),
                    regularText = formatWeekday(it.valid.createdAt)
                ) {
                    openAvalancheReport()
                }
            }

            teaserView?.setClickableTitle(resources.getString(R.string.avalancheReport)) {
                openAvalancheReport()
            }
        }
    }

    private fun loadAvalancheIcon(imageView: ImageView?, report: Report?) {
        imageView ?: return
        report ?: return

        // Reports without danger levels leave the icon unchanged.
        val dangerLevel = LocationConverter.getDanger(report)?.dangerLevels ?: return

        imageView.contentDescription =
            AvalancheUtils.iconDescription(requireContext(), dangerLevel)

        // Only icons with an altitude get the fixed 60dp height.
        if (dangerLevel.altitude != null) {
            imageView.layoutParams.height = DisplayUtils.dpToPx(requireContext(), 60f)
        }

        DangerImageLoader.load(
            context,
            OAGlide.with(this),
            dangerLevel.bottom,
            dangerLevel.top,
            dangerLevel.altitude
        ).into(imageView)
    }

    private fun formatDate(dateString: String): String {
        // Both helpers parse the same string and differ only in the format argument.
        return dateFormatter.fromFormattedString(dateString).formatWithFlags(2)
    }

    private fun formatWeekday(dateString: String): String {
        return dateFormatter.fromFormattedString(dateString).formatWithFlags(131092)
    }

    private fun openAvalancheReport() {
        val reportIds = reportIds ?: return

        val ooiDataResultRequest =
            OoiModules.OoiRequests.createRequest(reportIds)

        // Opens every id passed in, not just the report shown.
        fragmentNavigator.navigateTo(ooiDataResultRequest, null)
    }

    companion object {

        @JvmStatic
        fun newInstance(reportIds: ArrayList<String>)
            : AvalancheReportPreviewFragment {
            val fragment = AvalancheReportPreviewFragment()
            val args = Bundle()
            args.putStringArrayList("ooi_id_list", reportIds)
            fragment.arguments = args
            return fragment
        }
    }
}
