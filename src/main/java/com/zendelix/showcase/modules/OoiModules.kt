/*
 * Loads the avalanche reports for the ids in the arguments through AvalancheReportViewModel and
 * stacks one AvalancheRegionView per report in a scrolling column. reports and regionViews are
 * rebuilt together on each load, so a report's index is also its view's index, which history
 * selection relies on. Region views call back for the legend, for source links and for history
 * days.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.modules.AvalancheLegendBottomSheetDialogFragment
import com.zendelix.showcase.content.verbose.views.AvalancheRegionView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.AvalancheReportViewModel

/**
 * The avalanche reports of the given ids, one region after another, with their history and the
 * danger level legend.
 */
class OoiModules : ModuleFragment(), AvalancheRegionView.Listener {

    /**
     * Same order and size as regionViews.
     */
    private var reports = emptyList<com.zendelix.sdk.objects.ooi.verbose.AvalancheReport>()
    private var regionViews = emptyList<AvalancheRegionView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        val content = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        holder.findView<ViewGroup>(R.id.fragment_container).addView(ScrollView(requireContext()).apply { addView(content) })
        val loading = holder.findView<LoadingStateView>(R.id.loading_state)
        val viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)
        loading.state = LoadingStateView.LoadingState.BUSY
        loading.setOnReloadClickListener { viewModel.tryReload() }
        viewModel.avalancheReports(requireArguments().getStringArrayList(ARG_IDS).orEmpty())
            .observe(viewLifecycleOwner) { loaded ->
                loading.state = if (loaded != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
                reports = loaded.orEmpty()
                // Old views are removed first, so a reload doesn't duplicate regions.
                content.removeAllViews()
                regionViews = reports.map { report ->
                    AvalancheRegionView(requireContext()).apply {
                        applyAvalancheReport(report)
                        addListener(this@OoiModules)
                        // A single report always shows its details. With two or more, each view
                        // keeps its default.
                        if (reports.size == 1) alwaysShowDetails()
                        content.addView(this)
                    }
                }
            }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    override fun onLegendRequested() = showDialog(AvalancheLegendBottomSheetDialogFragment.newInstance(), TAG_LEGEND)

    override fun onSourceClick(url: String) = VerboseAction.openUrl(this, url)

    override fun onHistoryItemSelected(avalancheReportId: String, index: Int) {
        // An unknown id gives -1, which getOrNull turns into an early return.
        val position = reports.indexOfFirst { it.id == avalancheReportId }
        val report = reports.getOrNull(position) ?: return
        // -1 is the current report, 0 on the days before it.
        val day = if (index < 0) report.report else report.history.getOrNull(index) ?: return
        // For example, index 2 applies history[2], while an index past the history returns with no
        // change. Only the view at the report's position is updated.
        regionViews[position].applyReport(day, report.title, report.meta.source)
    }

    companion object {
        private const val ARG_IDS = "avalanche_report_ids"
        private const val TAG_LEGEND = "avalanche_legend"

        @JvmStatic
        fun createFragment(reportIds: List<String>) = OoiModules().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.avalancheReport)
                putStringArrayList(ARG_IDS, ArrayList(reportIds))
            }
        }
    }
}
