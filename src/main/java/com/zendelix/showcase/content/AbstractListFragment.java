package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.livedata.PagerLiveData;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.viewmodel.PagerListViewModel;

import java.util.List;

/**
 * A list of snippets that loads page by page through its view model (from the arguments) or shows
 * what {@link #setSnippets} hands it. The next page loads when the list is scrolled to its end; an
 * empty list shows the empty state of the arguments ("empty_view_configuration").
 */
public abstract class AbstractListFragment extends BaseFragment {

    private PagerListViewModel<OoiSnippet> viewModel;
    private ContentAdapter adapter;
    private RecyclerView recyclerView;
    private ViewGroup container;
    private View emptyView;
    private View progressView;
    private boolean loadingPage;
    private boolean layoutRestored;

    protected abstract ContentAdapter createAdapter();

    protected abstract PagerListViewModel<OoiSnippet> createViewModel();

    /**
     * Called with every page loaded.
     */
    protected void onDataLoaded(PagerData<OoiSnippet> pagerData) {
    }

    /**
     * Called once, after the first data is shown.
     */
    protected void restoreLayoutState() {
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    protected boolean isAdsEnabled() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = createViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_content_list, parent, false);
        recyclerView = container.findViewById(R.id.recycler_view);
        emptyView = container.findViewById(R.id.empty_state);
        progressView = container.findViewById(R.id.list_progress);
        recyclerView.setLayoutManager(createLayoutManager(inflater.getContext()));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // At the end of the list (in either orientation) the next page is asked for.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !loadingPage
                        && !view.canScrollVertically(1) && !view.canScrollHorizontally(1)) {
                    loadingPage = true;
                    viewModel.queryNextPage();
                }
            }
        });
        layoutRestored = false;
        return container;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PagerLiveData<OoiSnippet> data = viewModel.pagerData(getArguments());
        if (data != null) {
            progressView.setVisibility(data.getValue() == null ? View.VISIBLE : View.GONE);
            data.observe(getViewLifecycleOwner(), this::showData);
        }
    }

    private void showData(@Nullable PagerData<OoiSnippet> pagerData) {
        loadingPage = false;
        progressView.setVisibility(View.GONE);
        if (pagerData == null) {
            return;
        }
        showSnippets(pagerData.getAllElements());
        if (!layoutRestored) {
            layoutRestored = true;
            restoreLayoutState();
        }
        onDataLoaded(pagerData);
    }

    /**
     * Shows these snippets instead of loaded ones.
     */
    public void setSnippets(@Nullable List<OoiSnippet> snippets) {
        if (adapter != null) {
            showSnippets(snippets);
        }
    }

    @SuppressWarnings("unchecked")
    private void showSnippets(@Nullable List<OoiSnippet> snippets) {
        adapter.setItems(snippets);
        EmptyStateBuilder emptyState = getArguments() != null ? getArguments().getParcelable("empty_view_configuration") : null;
        if (emptyState != null && adapter.getItemCount() == 0) {
            emptyState.bind(emptyView, v -> getFragmentNavigator().openModule(emptyState.getButtonAction()));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    public List<OoiSnippet> getSnippets() {
        return adapter != null ? adapter.getSnippets() : java.util.Collections.emptyList();
    }

    public ContentAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The view that holds the list.
     */
    protected ViewGroup getContainer() {
        return container;
    }

    public PagerListViewModel<OoiSnippet> getViewModel() {
        return viewModel;
    }
}
