package com.zendelix.showcase.search;

import com.zendelix.showcase.framework.BaseFragment.FragmentBinding;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.AppAnalytics;
import com.zendelix.showcase.viewmodel.SuggestViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.adapter.HeaderViewItemDecoration;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SuggestFragment extends BaseFragment implements SuggestAdapter.OnItemClickListener {

    @FragmentBinding
    private SuggestFragmentListener listener;

    @SuppressWarnings("WeakerAccess")
    public interface SuggestFragmentListener {

        void onLocationSuggestionSelected(SuggestFragment fragment, LocationSuggestion suggestion);

        void onCoordinateSuggestionSelected(SuggestFragment fragment, CoordinateSuggestion suggestion);

        void onSearchSuggestionSelected(SuggestFragment fragment, SearchSuggestion suggestion);

        void onOoiSuggestionSelected(SuggestFragment fragment, OoiSuggestion suggestion);

        void onLoadingChanged(SuggestFragment fragment, boolean loading);
    }

    private RecyclerView recyclerView;
    private SuggestAdapter adapter;
    private SuggestViewModel viewModel;
    private HeaderViewItemDecoration decoration;

    public static SuggestFragment newInstance(SuggestQuery baseSuggestQuery, boolean onlyTypeAhead) {
        return newInstance(baseSuggestQuery, onlyTypeAhead, false);
    }

    // The base query is stored only when non-null; onCreate then passes null to the view model.
    public static SuggestFragment newInstance(SuggestQuery baseSuggestQuery, boolean onlyTypeAhead, boolean showUserLocationSuggestion) {
        Bundle arguments = new Bundle();
        if (baseSuggestQuery != null) {
            BundleUtils.put(arguments, "base_suggest_query", baseSuggestQuery);
        }
        arguments.putBoolean("only_show_type_ahead_suggestions", onlyTypeAhead);
        arguments.putBoolean("show_user_location_suggestion", showUserLocationSuggestion);

        SuggestFragment fragment = new SuggestFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean onlyTypeAhead = false;
        boolean showUserLocationSuggestion = false;
        SuggestQuery baseSuggestQuery = null;

        if (getArguments() != null) {
            onlyTypeAhead = getArguments().getBoolean("only_show_type_ahead_suggestions", false);
            showUserLocationSuggestion = getArguments().getBoolean("show_user_location_suggestion", false);
            baseSuggestQuery = BundleUtils.getSuggestQuery(getArguments(), "base_suggest_query");
        }

        // The view model is scoped to this fragment, and its settings are reapplied from the
        // arguments on every onCreate.
        viewModel = new ViewModelProvider(this).get(SuggestViewModel.class);
        viewModel.setShowOnlyTypeAheadSuggestions(onlyTypeAhead);
        viewModel.setShowUserLocationSuggestion(showUserLocationSuggestion);
        viewModel.setBaseSuggestQuery(baseSuggestQuery);

        // The adapter is created once per fragment instance and can outlive its views.
        // onCreateView reattaches the click listener on each new view.
        adapter = new SuggestAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suggest_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        refreshDecoration();
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers are registered here, after onCreateView has built the list and decoration they
        // update.
        viewModel.getSuggestionsLiveData().observe(getSafeViewLifecycleOwner(), this::updateSuggestions);
        viewModel.getProgressLiveData().observe(getSafeViewLifecycleOwner(), this::notifyLoadingChanged);
    }

    private void updateSuggestions(SuggestViewModel.SuggestData suggestData) {
        // Null data empties the list. The decoration is rebuilt in both cases because the headers
        // depend on the current suggestions.
        if (suggestData == null) {
            adapter.clearSuggestions();
        }
        else {
            adapter.setSuggestions(suggestData.getSuggestions(), suggestData.getPreparedHeaders());
        }
        refreshDecoration();
    }

    private void notifyLoadingChanged(Boolean isLoading) {
        if (listener != null) {
            listener.onLoadingChanged(this, isLoading);
        }
    }

    public void setQuery(String query) {
        viewModel.onTypeAhead(query);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onLocationSuggestionClick(LocationSuggestion suggestion) {
        // Analytics records the latest typed query with the chosen title. This happens before the
        // suggestion is stored as recent and before the listener is notified.
        AppAnalytics.openSearchSuggestion(viewModel.getLatestQuery(), suggestion.getTitle());

        viewModel.storeRecent(suggestion);

        if (listener != null) {
            listener.onLocationSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onCoordinateSuggestionClick(CoordinateSuggestion suggestion) {
        AppAnalytics.openSearchSuggestion(viewModel.getLatestQuery(), suggestion.getTitle());

        viewModel.storeRecent(suggestion);

        if (listener != null) {
            listener.onCoordinateSuggestionSelected(this, suggestion);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSearchSuggestionClick(SearchSuggestion suggestion) {
        // Search suggestions are logged as a full-text search, unlike the other types.
        AppAnalytics.fullTextSearch(viewModel.getLatestQuery(), suggestion.getTitle());

        viewModel.storeRecent(suggestion);

        if (listener != null) {
            listener.onSearchSuggestionSelected(this, suggestion);
        }
    }

    @Override
    public void onOoiSuggestionClick(OoiSuggestion suggestion) {
        AppAnalytics.openSearchSuggestion(viewModel.getLatestQuery(), suggestion.getTitle());

        viewModel.storeRecent(suggestion);

        if (listener != null) {
            listener.onOoiSuggestionSelected(this, suggestion);
        }
    }

    // Only cancels type-ahead in the view model. The adapter is not changed directly here.
    public void clearSuggestions() {
        viewModel.cancelTypeAhead();
    }

    private void refreshDecoration() {
        // Replace the header decoration with one built for the current suggestions
        if (getContext() != null && recyclerView != null) {
            // Removing the previous decoration first keeps headers from being drawn more than
            // once.
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }

            decoration = adapter.createSuggestionsHeaderItemDecoration(getContext());
            recyclerView.addItemDecoration(decoration);
        }
    }

}
