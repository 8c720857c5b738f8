/*
 * Keeps a builder copy of the filter in FilterViewModel, seeded from the data source's filter only
 * on a fresh start. The query field and the single-choice type list edit that copy. Only loaded
 * content types that map to a SearchType are listed. Apply writes the trimmed query into the copy
 * and sends viewModel.filterQuery to the bound listener.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.FilterViewModel

/**
 * Edits a search filter: the content type and the search text. "Show results" hands the new
 * filter to the module below.
 */
class FilterModuleFragment : ModuleFragment() {

    interface FilterQueryListener {
        fun onFilterQueryChanged(fragment: FilterModuleFragment, filterQuery: FilterQueryX?)
    }

    @BaseFragment.FragmentBinding
    private var listener: FilterQueryListener? = null

    private lateinit var viewModel: FilterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(FilterViewModel::class.java)
        // Seeded only on a fresh start. After recreation, the view model's copy already holds the
        // edits.
        if (savedInstanceState == null) {
            requireArguments().getParcelable<FilterDataSource>(ARG_DATA_SOURCE)?.let {
                viewModel.filterQueryWorkingCopy = it.filter.newBuilder()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_filter_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        // Filled from viewModel.filterQuery whenever the view is created.
        val query = holder.findView<EditText>(R.id.filter_query).apply { setText(viewModel.filterQuery.query) }
        val types = holder.findView<ListView>(R.id.filter_types).apply { choiceMode = ListView.CHOICE_MODE_SINGLE }
        val loading = holder.findView<LoadingStateView>(R.id.loading_state)
        loading.state = LoadingStateView.LoadingState.BUSY
        viewModel.contentTypes().observe(viewLifecycleOwner) { contentTypes ->
            loading.state = if (contentTypes != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS
            // Types without a SearchType are dropped. Adapter positions index this filtered list,
            // which the click handler relies on.
            val list = contentTypes.orEmpty().filter { SearchType.from(it.name) != null }
            types.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, list.map { it.title })
            // indexOfFirst gives -1 when no type matches, and takeIf turns that into no checked
            // row.
            list.indexOfFirst { SearchType.from(it.name) == viewModel.singleSearchType }.takeIf { it >= 0 }?.let { types.setItemChecked(it, true) }
            // A tap changes only the type in the working copy. Nothing is sent until apply.
            types.setOnItemClickListener { _, _, position, _ -> viewModel.filterQueryWorkingCopy.type(SearchType.from(list[position].name)) }
        }
        holder.findView<View>(R.id.filter_apply).setOnClickListener {
            // Blank text clears the query. For example, "  " trims to "" and becomes null.
            viewModel.filterQueryWorkingCopy.query(query.text.toString().trim().ifEmpty { null })
            listener?.onFilterQueryChanged(this, viewModel.filterQuery)
        }
        onViewAttached(holder.containerView)
        return holder.containerView
    }

    companion object {
        private const val ARG_DATA_SOURCE = "filter_data_source"

        @JvmStatic
        fun newInstance(dataSource: FilterDataSource) = FilterModuleFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.filter)
                putParcelable(ARG_DATA_SOURCE, dataSource)
            }
        }
    }
}
