/*
 * A bottom sheet that hosts a snippet list as a child fragment, shows how many snippets that list
 * returned, and centres the map on them. newInstance stores the builder's bundle as the dialog
 * arguments, and onCreateView hands the same bundle to the list fragment. When the list reports
 * results through onResult, the count label is shown. If the activity-scoped map control is bound,
 * the map controller is requested through a callback and the camera moves to the centre of the
 * bounding box of all snippet points. Item info events are passed on to the bound listener.
 */
package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment;
import com.zendelix.showcase.framework.util.LocationConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClusterSnippetDialog extends BaseBottomSheetDialogFragment implements SnippetListFragment.ResultListener2, SnippetListFragment.ItemInfoListener {

    /**
     * Either the child found in the container or a newly created one. It stays null when no child
     * exists and the transaction check fails.
     */
    private SnippetListFragment snippetFragment;
    /**
     * Assigned and hidden in onCreateView. Only onResult with a non-empty result makes it visible,
     * and nothing here hides it again.
     */
    private TextView countView;

    /**
     * Bound through the fragment binding annotation. onItemInfo checks it for null before
     * forwarding.
     */
    @BaseFragment.FragmentBinding
    private SnippetListFragment.ItemInfoListener snippetListener;

    /**
     * Bound at activity scope. onResult skips the camera update entirely when it is null.
     */
    @BaseFragment.FragmentBinding(scope = BaseFragment.FragmentBinding.BindingScope.ACTIVITY)
    private ModuleFragment.MapControl mapControl;


    /**
     * The bundle from the builder becomes the dialog arguments. onCreateView later passes these
     * same arguments to SnippetListFragment.newInstance, so the list is configured by this
     * builder.
     */
    public static ClusterSnippetDialog newInstance(SnippetListFragment.SnippetListBuilder builder) {
        Bundle args = builder.toBundle();

        ClusterSnippetDialog clustersheet = new ClusterSnippetDialog();
        clustersheet.setArguments(args);
        return clustersheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_cluster_map_snippet_bottom_sheet_dialog, inflater, container);
        countView = (TextView) holder.findView(R.id.text_count);
        countView.setVisibility(View.GONE);

        // Looking up the container first lets an existing child be reused, so replace is not
        // called when one is already there.
        snippetFragment = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // A new list fragment is only created and added when the lookup returns null, and only if
        // LocationConverter.canCommitTransaction(this) passes.
        if (snippetFragment == null) {
            if (LocationConverter.canCommitTransaction(this)) {
                snippetFragment = SnippetListFragment.newInstance(getArguments()).build();
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, snippetFragment).commit();
            }
        }

        return holder.getContainerView();
    }

    @Override
    public void onResult(SnippetListFragment fragment, PagerData<OoiSnippet> result) {
        // A null or empty result leaves the label and the camera as they were. A count shown by an
        // earlier result therefore stays visible.
        if (result != null && !result.getAllElements().isEmpty()) {
            countView.setVisibility(View.VISIBLE);
            // The count is formatted with the default locale, so 12 snippets show as 12 in the
            // device's digit style.
            countView.setText(String.format(Locale.getDefault(), "%d", result.getAllElements().size()));

            if (mapControl != null) {
                // The controller arrives through a callback, which is why zoomToSnippets checks
                // the fragment state again before touching the map.
                mapControl.fetchMapBox(controller -> zoomToSnippets(result, controller));
            }
        }

    }

    /**
     * Collects every snippet point, builds a bounding box over them and moves the camera to its
     * centre. Only the target is set on the camera position.
     */
    private void zoomToSnippets(PagerData<OoiSnippet> snippets, MapBoxFragment.MapBoxController controller) {
        if (isDetached() || isStateSaved()) {
            // The dialog may be gone by the time the controller is available, skip the camera update then
            return;
        }
        List<ApiLocation> points = new ArrayList<>();
        for (OoiSnippet snippet : snippets.getAllElements()) {
            points.add(snippet.getPoint());
        }

        BoundingBox boundingBox = BoundingBox.builder().points(points).build();
        ApiLocation center = boundingBox.getCenter();

        // The controller's current configuration is reset and applied again before the camera
        // move.
        controller.applyConfiguration(controller.getConfiguration().reset());

        final CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(center.getLatitude(), center.getLongitude()))
                .build();
        controller.moveCamera(position);
    }

    @Override
    public void onItemInfo(SnippetListFragment fragment, OoiSnippet snippet) {
        // Forwarded only when a listener was bound; otherwise the event is dropped.
        if (snippetListener != null) {
            snippetListener.onItemInfo(fragment, snippet);
        }
    }
}
