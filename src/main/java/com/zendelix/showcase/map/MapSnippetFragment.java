/*
 * Shows the snippet selected on the map as a card built in code, with a title and a teaser, and
 * replaces the teaser with the loaded detailed object's teaser while that object's id still
 * matches the snippet shown. The snippet field is the shared state. showSnippet stores it, binds
 * it when the views exist, observes the detail load and notifies the listener. close clears it,
 * empties and hides the card and reports what was closed. onCreateView binds a snippet that
 * arrived before the view existed, so showSnippet may be called before or after the view is
 * created.
 */
package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.card.MaterialCardView;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.viewmodel.MapSnippetViewModel;

/**
 * The card of the snippet selected on the map: its title and teaser (completed from the full
 * object once loaded). A tap on the card closes it, and the parent opens the object's page;
 * the parent hears every change.
 */
public class MapSnippetFragment extends BaseFragment {

    /**
     * onMapSnippetChanged fires on every showSnippet call; onMapSnippetClosed fires only when
     * close finds a snippet showing.
     */
    public interface Listener {
        void onMapSnippetChanged(MapSnippetFragment fragment, OoiSnippet snippet);

        void onMapSnippetClosed(MapSnippetFragment fragment, OoiSnippet snippet, boolean closedByTap);
    }

    /**
     * May be null, so every call through it is checked first.
     */
    @BaseFragment.FragmentBinding
    private Listener listener;

    /**
     * Null when no snippet is shown; onCreateView uses it to decide whether the card starts
     * visible.
     */
    @Nullable
    private OoiSnippet snippet;
    private TextView titleView;
    private TextView teaserView;

    public static MapSnippetFragment newInstance() {
        return new MapSnippetFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(requireContext(), 16);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(requireContext());
        teaserView = new TextView(requireContext());
        layout.addView(titleView);
        layout.addView(teaserView);
        // a card over the map and its controls
        MaterialCardView card = new MaterialCardView(requireContext());
        card.setStrokeWidth(DisplayUtils.dpToPx(requireContext(), 1));
        card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_9f));
        card.addView(layout);
        // Without a snippet the card starts hidden; a later showSnippet makes it visible again
        // through bind.
        card.setVisibility(snippet != null ? View.VISIBLE : View.GONE);
        // A tap closes with closedByTap true, so the listener can tell a tap from a close started
        // in code.
        card.setOnClickListener(v -> close(true));
        // Binds a snippet that showSnippet stored before the view existed.
        if (snippet != null) {
            bind(snippet);
        }
        return card;
    }

    @Nullable
    public OoiSnippet getSnippet() {
        return snippet;
    }

    /**
     * Shows the snippet; its full object is loaded for the teaser.
     */
    public void showSnippet(@NonNull OoiSnippet newSnippet) {
        // The provider is scoped to this fragment, so every call gets the same view model.
        MapSnippetViewModel viewModel = new ViewModelProvider(this).get(MapSnippetViewModel.class);
        viewModel.cancelLoadingDetails(this, newSnippet);
        snippet = newSnippet;
        // A null titleView means the views are not built yet; onCreateView binds the stored
        // snippet later.
        if (titleView != null) {
            bind(newSnippet);
        }
        // Each call adds an observer tied to the fragment's lifecycle. A result is written only
        // when its id equals the snippet shown now, so a late result for a snippet replaced or
        // closed in the meantime is dropped.
        viewModel.detailed(newSnippet.getId(), newSnippet.getType()).observe(this, detailed -> {
            if (detailed != null && snippet != null && detailed.getId().equals(snippet.getId()) && teaserView != null) {
                teaserView.setText(detailed.getTeaserText());
            }
        });
        if (listener != null) {
            listener.onMapSnippetChanged(this, newSnippet);
        }
    }

    /**
     * Clears the field before notifying, so the listener already sees the fragment empty. A second
     * close hides the card again but reports nothing.
     */
    public void close(boolean closedByTap) {
        OoiSnippet closed = snippet;
        snippet = null;
        // teaserView is created together with titleView, so one check covers both.
        if (titleView != null) {
            titleView.setText(null);
            teaserView.setText(null);
        }
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        if (closed != null && listener != null) {
            listener.onMapSnippetClosed(this, closed, closedByTap);
        }
    }

    /**
     * Needs the views to exist. It first shows the snippet's own teaser, which the detail observer
     * may overwrite later.
     */
    private void bind(OoiSnippet shown) {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
        titleView.setText(shown.getTitle());
        teaserView.setText(shown.getTeaserText());
    }
}
