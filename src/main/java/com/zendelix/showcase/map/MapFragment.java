/*
 * Hosts the map child fragment under a layer of floating map buttons and sits between that child
 * and the surrounding screens. Map, camera, marker and snippet callbacks arrive through the
 * MapBoxFragment listener interfaces and are mostly passed on to moveToContentListener. Camera and
 * style callbacks also rotate the compass, show or hide the move-to-content button and map scale,
 * and retint buttons. applyState is called from outside with a SpeedDialConfig and navigation
 * insets, and it sets scrolling, button visibility, padding and the overflow menu. Fullscreen mode
 * hides the buttons and shifts padding; it is toggled by child back stack changes, locally
 * broadcast screen changes and outside callers, and the stored padding brings the layout back when
 * it ends. The flags and padding survive recreation through the saved-instance bundle.
 */
package com.zendelix.showcase.map;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.framework.LastKnownLocations;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.showcase.AppAnalytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.barrier.OAFragment;
import com.zendelix.showcase.barrier.UserBarrier;
import com.zendelix.showcase.mapdata.CompassData;
import com.zendelix.showcase.viewmodel.SharedUserViewModel;
import com.zendelix.showcase.billing.PurchaseSettings;
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.geocoding.GeoFactory;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.content.verbose.VerboseDialogFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapActionButton;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ScreenChangeReceiver;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.framework.SpeedDialFragment;
import com.zendelix.showcase.framework.VibratorUtils;
import com.zendelix.showcase.framework.animation.PaddingAnimator;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.framework.navigation.NavigationInsets;
import com.zendelix.showcase.framework.navigation.NavigationMenuBuilder;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.items.MapLayerBanner;
import com.zendelix.showcase.map.style.MapStyle;
import com.zendelix.showcase.modules.AdditionalMapDataModuleFragment;
import com.zendelix.showcase.modules.TourPlannerModuleFragment;
import com.zendelix.showcase.offline.OfflineMapFragment;
import com.zendelix.showcase.offline.OfflineSettings;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.settings.SettingsResetTask;
import com.zendelix.skyline.VECompatibilityCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

/**
 * The map fragment combines the map view with map action buttons such as compass,
 * location, additional map data, map layer etc.
 */
public class MapFragment extends OAFragment implements SharedPreferences.OnSharedPreferenceChangeListener, FragmentManager.OnBackStackChangedListener, VerboseDialogFragment.Listener,
        AlertDialogFragment.Listener, MapBoxFragment.MapListener, MapBoxFragment.SnippetListener {

    /**
     * Events that are triggered when the map fragment changes.
     */
    public enum MapFragmentEvent {
        /**
         * Sent by onBackStackChanged when the child fragment manager has at least one back stack
         * entry; the same call also switches fullscreen on if it is off.
         */
        DOWNLOAD_SHOW,
        /**
         * Sent by onBackStackChanged when the child back stack is empty again; fullscreen is
         * switched off first if it was on.
         */
        DOWNLOAD_HIDE,

        /**
         * Sent at the end of toggleFullscreen after the flag has flipped to true and the buttons
         * and padding have been animated.
         */
        FULLSCREEN_ENABLED,
        /**
         * Sent at the end of toggleFullscreen after the flag has flipped back to false and the
         * stored padding is being restored.
         */
        FULLSCREEN_DISABLED,

        /**
         * Forwarded unchanged from the map child's onCameraIdle callback.
         */
        CAMERA_IDLE,

        /**
         * Sent on every camera change, before the compass rotation and the move-to-content button
         * are updated.
         */
        CAMERA_CHANGED,

        /**
         * Forwarded unchanged from the map child's onMapScroll callback.
         */
        MAP_SCROLL,

        /**
         * Forwarded unchanged from the map child's onMapScale callback.
         */
        MAP_SCALE,

        /**
         * Sent when the move-to-content button is clicked; the listener decides where the camera
         * goes.
         */
        MOVE_TO_CONTENT_CLICKED,

        /**
         * Sent when the map child reports that offline saving became available.
         */
        OFFLINE_SAVING_AVAILABLE,

        /**
         * Sent when the map child reports that offline saving is not available.
         */
        OFFLINE_SAVING_UNAVAILABLE
    }

    /**
     * A map fragment listener.
     */
    public interface MapFragmentListener {

        /**
         * A map event has occurred.
         *
         * @param mapFragment The map fragment.
         * @param event       The map event.
         */
        void onMapEvent(MapFragment mapFragment, MapFragmentEvent event);

        /**
         * The map layer has been changed.
         *
         * @param mapFragment  The map fragment.
         * @param trackingMode The new tracking mode.
         */
        void onMapLayerChanged(MapFragment mapFragment, TrackingMode trackingMode);

        /**
         * A marker was clicked on the map.
         *
         * @param mapFragment The map fragment.
         * @param marker      The selected marker.
         */
        void onMarkerClicked(MapFragment mapFragment, String refId, Marker marker);

        /**
         * Get the marker info layout(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param marker      The selected marker.
         * @param refId       The refId of selected marker, may be null.
         */
        View getMarkerInfoView(MapFragment mapFragment, String refId, Marker marker);

        /**
         * Up the click on marker info view(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param marker      The selected marker.
         */
        void onMarkerInfoWindowClicked(MapFragment mapFragment, String refId, Marker marker);

        /**
         * Up the long click on marker info view(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param marker      The selected marker.
         * @param refId       The refId of selected marker, may be null.
         */
        void onMarkerInfoWindowLongClicked(MapFragment mapFragment, String refId, Marker marker);

        /**
         * The GPS location has been changed.
         *
         * @param mapFragment The map fragment.
         * @param location    The new location.
         */
        void onLocationChanged(MapFragment mapFragment, Location location);

        /**
         * A snippet was clicked.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the OOI.
         */
        void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * A long click on the map has occurred.
         *
         * @param mapFragment The map fragment.
         * @param latLng      The position on the map.
         * @return True if the event has been handled
         */
        boolean onMapLongPressed(MapFragment mapFragment, LatLng latLng);

        /**
         * A long click on a snippet has occurred.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The OOI snippet of the snippet that has been drawn.
         * @param latLng      The position on the map.
         * @return true if the click has been handled, false to use the default action
         */
        boolean onSnippetLongPressed(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng);

        /**
         * A snippet has been dragged to a new location.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The OOI snippet of the snippet that has been drawn.
         * @param from        The previous location.
         * @param to          The new location.
         */
        void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to);

        /**
         * A segment snippet was clicked.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the segment.
         * @param latLng      The position on the map.
         */
        void onSegmentClicked(MapFragment mapFragment, Segment snippet, LatLng latLng);

        /**
         * A list of snippets was clicked.
         *
         * @param mapFragment The map fragment.
         * @param latLng      The position on the map.
         * @param snippets    The list of snippets to be selected from.
         */
        void onSnippetsClicked(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets);

        /**
         * Get the snippet info layout(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the OOI.
         * @return The info layout of the snippet
         */
        View getSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Up the click on snippet info view(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the OOI.
         */
        void onSnippetInfoClicked(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * Up a long click on a snippet.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The OOI snippet of the snippet that has been drawn.
         * @param latLng      The position on the map.
         */
        void onSegmentLongClicked(MapFragment mapFragment, Segment snippet, LatLng latLng);

        /**
         * A long click on a snippet was clicked.
         *
         * @param mapFragment The map fragment.
         * @param latLng      The position on the map.
         * @param snippets    The list of snippets to be selected from.
         */
        void onSnippetsLongClicked(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets);

        /**
         * Up the long click on snippet info view(info window) on the mapView.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the OOI.
         */
        void onSnippetInfoLongClicked(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * The snippet info window was closed.
         *
         * @param mapFragment The map fragment.
         * @param snippet     The snippet of the OOI.
         */
        void onSnippetInfoWindowClosed(MapFragment mapFragment, OoiSnippet snippet);

        /**
         * The map style has changed on a tablet.
         *
         * @param mapFragment The map fragment.
         * @param dark        True for dark map style, false if not.
         */
        void onOfflineAvailabilityChanged(MapFragment mapFragment, boolean dark);
    }

    /**
     * Listener that is notified when a map click should change the fullscreen mode.
     */
    public interface MapFragmentFullscreenListener {

        /**
         * Called when the map is clicked while not in fullscreen mode.
         */
        void exitFullscreen();

        /**
         * Called when the map is clicked while in fullscreen mode.
         */
        void enterFullscreen();
    }

    /**
     * Receives every map, marker and snippet callback that this fragment forwards, plus its own
     * events; each forward is skipped while it is null, and the methods that return a value then
     * fall back to false, true or null.
     */
    @BaseFragment.FragmentBinding
    private MapFragmentListener moveToContentListener;

    /**
     * Gets map clicks: enterFullscreen when a click arrives in fullscreen, exitFullscreen
     * otherwise. While it is null, onMapClicked returns false and the click is not consumed.
     */
    @BaseFragment.FragmentBinding
    private MapFragmentFullscreenListener fullscreenListener;

    /**
     * Flipped only in toggleFullscreen. While true, setBottomButtonsVisible does nothing, and
     * applyPadding stores padding without animating the button layout.
     */
    private boolean fullscreen;

    /**
     * Last value given to updateButtonsVisibility; restored on recreation and applied again
     * without animation in onCreateView.
     */
    private boolean buttonsVisible;

    /**
     * Bottom row state (location, map layer, extra options, beacon); it also limits their
     * clickability in updateButtonsVisibility.
     */
    private boolean bottomButtonsVisible;

    /**
     * Set from the config's showLabels in applyState; the move-to-content button is only shown and
     * clickable while this is true.
     */
    private boolean moveToContentButtonEnabled;

    /**
     * Set from the config's scrimEnabled; the map scale is only shown while this is true, and then
     * only in fullscreen or when the move-to-content button is hidden.
     */
    private boolean mapScaleViewEnabled;

    /**
     * Set from the config's autoCollapse; when false, updateOfflineModeButton always hides the
     * offline button.
     */
    private boolean offlineModeButtonEnabled;

    /**
     * These four hold the last non-fullscreen padding in pixels. A -1 passed into applyPadding or
     * animatePadding keeps the stored side, and leaving fullscreen animates back to these values.
     */
    private int paddingStart;

    private int paddingTop;

    private int paddingEnd;

    private int paddingBottom;

    /**
     * Extra pixels added only to the top padding of the map, never to the button layout.
     */
    private int additionalMapScalePadding;

    /**
     * Per-side map padding used instead in fullscreen: an entry of -1 falls back to the normal
     * side value, and null means no override. It is only saved to the bundle when non-null.
     */
    private int[] fullscreenPadding;

    /**
     * Child fragment that owns the actual map, found or added under the tag "map_box_fragment" in
     * onCreateView.
     */
    private MapBoxFragment mapBoxFragment;

    /**
     * Holds the offline mode flag that the offline button toggles and shows.
     */
    private OfflineSettings offlineModeSettings;

    /**
     * Stores whether the skyline onboarding pages have been seen; it is read in
     * onDestinationSelected and set by both dialog buttons.
     */
    private SettingsResetTask skylineSettings;

    /**
     * Handles speed dial selections received through the local broadcast, and is also called
     * directly when the extra options button holds a single item.
     */
    private SpeedDialFragment.SpeedDialItemReceiver navigationListener;

    /**
     * Reacts to local broadcasts about screens being shown or hidden by switching fullscreen and
     * the map compass.
     */
    private ScreenChangeReceiver lifecycleListener;

    // Views
    private ViewGroup buttonLayout;
    private CardTextView moveToContentButton;
    /**
     * Turned by two inputs: the device heading in onCompassChanged and the map bearing in
     * onCameraChanged. Its scaled-down state decides what a click does.
     */
    private FabCompass compassButton;
    private ImageButton tourPlannerButton;
    /**
     * Its tag carries the last offline availability as a Boolean, so refreshOfflineModeButton can
     * redraw without asking the map again.
     */
    private ImageButton offlineModeButton;
    /**
     * Hidden until updateMenu finds at least one visible menu item.
     */
    private ImageButton additionalOptionsButton;
    private ImageButton mapLayerButton;
    private ImageButton locationButton;
    private ImageButton beaconWatchingButton;

    /**
     * Latest user from the shared view model; it stays null until delivered, and a null user
     * counts as not pro.
     */
    private User user;
    /**
     * Menu resource from the last applied config; null builds no menu, which leaves the extra
     * options button hidden.
     */
    private Integer menuId;

    /**
     * Restores the flags and padding, or sets the defaults, before any view exists, so
     * onCreateView can apply them directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIntArray returns null when the key was never saved, which happens when
        // fullscreenPadding was null, so that state round-trips as null.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(StateBundle.FULLSCREEN);
            buttonsVisible = savedInstanceState.getBoolean(StateBundle.BUTTONS_VISIBLE);
            bottomButtonsVisible = savedInstanceState.getBoolean(StateBundle.BOTTOM_BUTTONS_VISIBLE);
            moveToContentButtonEnabled = savedInstanceState.getBoolean(StateBundle.MOVE_TO_CONTENT_BUTTON_ENABLED);
            mapScaleViewEnabled = savedInstanceState.getBoolean(StateBundle.MAP_SCALE_VIEW_ENABLED);
            offlineModeButtonEnabled = savedInstanceState.getBoolean(StateBundle.OFFLINE_MODE_BUTTON_ENABLED);
            paddingStart = savedInstanceState.getInt(StateBundle.PADDING_START);
            paddingTop = savedInstanceState.getInt(StateBundle.PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(StateBundle.PADDING_END);
            paddingBottom = savedInstanceState.getInt(StateBundle.PADDING_BOTTOM);
            additionalMapScalePadding = savedInstanceState.getInt(StateBundle.ADDITIONAL_MAP_SCALE_PADDING);
            fullscreenPadding = savedInstanceState.getIntArray(StateBundle.FULLSCREEN_PADDING);
        } else {
            // A fresh map starts out of fullscreen with all buttons visible, the scale and offline
            // button allowed, the move-to-content button off and no padding.
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            moveToContentButtonEnabled = false;
            mapScaleViewEnabled = true;
            offlineModeButtonEnabled = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalMapScalePadding = 0;
            fullscreenPadding = null;
        }

        // Both settings objects need a context, so they are created here rather than at field
        // initialization.
        offlineModeSettings = new OfflineSettings(requireContext());
        skylineSettings = new SettingsResetTask(requireContext());

        // Maps the speed dial item ids to their actions; any other id is ignored.
        navigationListener = new SpeedDialFragment.SpeedDialItemReceiver() {
            @Override
            public void onItemSelected(int id) {
                // The my-map item opens the additional map data module on the fragment navigator.
                if (id == R.id.map_my_map) {
                    // Additional map data
                    getFragmentNavigator().navigateTo(AdditionalMapDataModuleFragment.newInstance(), null);
                } else if (id == R.id.map_skyline) {
                    // Skyline first checks device support and permissions, and may end at a dialog
                    // instead of opening anything.
                    checkSkylineSupport();
                } else if (id == R.id.map_buddybeacon) {
                    // Buddy beacon sending runs its prelaunch checks with this fragment as host.
                    BuddyBeaconHelper.buddyBeaconSendingPrelaunchChecks(MapFragment.this, null);
                }
            }
        };

        // Keeps fullscreen in step with two screens: the fullscreen map screen and the offline map
        // screen. The isFullscreen guards stop a toggle from flipping the mode the wrong way when
        // it already matches.
        lifecycleListener = new ScreenChangeReceiver() {
            @Override
            public void onScreenShown(Class<? extends BaseFragment> screenClass) {
                // Showing the fullscreen map screen enters fullscreen only when it is not already
                // on.
                if (!isFullscreen() && screenClass.equals(FullscreenMapFragment.class)) {
                    toggleFullscreen();
                }

                // The offline map screen also turns on the map's own compass before forcing
                // fullscreen.
                if (screenClass.equals(OfflineMapFragment.class)) {
                    updateCompassMapState(true);
                    if (!isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }

            @Override
            public void onScreenHidden(Class<? extends BaseFragment> screenClass) {
                // Hiding the fullscreen map screen leaves fullscreen only if it is still on.
                if (isFullscreen() && screenClass.equals(FullscreenMapFragment.class)) {
                    toggleFullscreen();
                }

                // Leaving the offline map screen turns the map compass off again and exits
                // fullscreen.
                if (screenClass.equals(OfflineMapFragment.class)) {
                    updateCompassMapState(false);
                    if (isFullscreen()) {
                        toggleFullscreen();
                    }
                }
            }
        };
    }

    /**
     * Binds every button, adds the map child if needed, then applies the restored padding,
     * visibility and move-to-content state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map, inflater, container);
        // 56dp in pixels; it is used both to cap the label width and as the off-screen shift when
        // fullscreen is restored.
        final int offset = DisplayUtils.dpToPx(requireContext(), 56);

        buttonLayout = holder.findView(R.id.button_layout);

        moveToContentButton = holder.findView(R.id.button_move_to_content);
        // Leaves room for about three and a half button widths; at density 3, offset is 168 and a
        // 1080px screen gives 1080 - 588 = 492px.
        moveToContentButton.setTextMaxWidth(
                getResources().getDisplayMetrics().widthPixels - Math.round(offset * 3.5f));
        moveToContentButton.setOnClickListener(v -> onMoveToContentClicked(v));

        compassButton = holder.findView(R.id.button_compass);
        compassButton.setOnClickListener(v ->  onCompassClicked(v));

        tourPlannerButton = holder.findView(R.id.button_tourplanner);
        tourPlannerButton.setOnClickListener(v -> onTourPlannerClicked(v));

        offlineModeButton = holder.findView(R.id.button_offline_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setForceDarkAllowed exists only from API 29, hence the version check. It keeps the
            // system's force-dark pass from recoloring this button, whose tint
            // updateOfflineModeButton sets explicitly.
            offlineModeButton.setForceDarkAllowed(false);
        }

        offlineModeButton.setOnClickListener(v -> onOfflineModeClicked(v));
        // Seeds the tag with false, so the button is shown only if offline mode is already enabled
        // and no save is running.
        updateOfflineModeButton(false);

        additionalOptionsButton = holder.findView(R.id.button_additional_map_options);
        // updateMenu decides later whether this button appears, after the user and menu are known.
        additionalOptionsButton.setVisibility(View.GONE); // Shown if needed

        mapLayerButton = holder.findView(R.id.button_map_layer_selection);
        mapLayerButton.setOnClickListener(v -> onMapLayerClicked(v));

        locationButton = holder.findView(R.id.button_location);
        // Location button actions are routed to the map child through requestMapAction.
        MapActionButton.bind(
                locationButton,
                (action) -> requestMapAction(action));

        beaconWatchingButton = holder.findView(R.id.button_beacon_watching);
        beaconWatchingButton.setOnClickListener(v -> onBeaconWatchingClicked(v));

        // Looking up the tag first lets a recreated fragment reuse the child that the child
        // FragmentManager restored, instead of adding a second map.
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");

        // When no transaction may be committed, the field stays null and every withMapBoxFragment
        // call does nothing until a child exists.
        if (mapBoxFragment == null && LocationConverter.canCommitTransaction(this)) {
            mapBoxFragment = MapBoxFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mapBoxFragment, "map_box_fragment")
                    .commit();
        }

        // A restored fullscreen pushes the buttons off screen by 56dp at the top and bottom;
        // otherwise the stored padding is applied as is.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -offset, paddingEnd, -offset);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // Applied without animation because the view is new. setBottomButtonsVisible returns early
        // in fullscreen, so the restored bottom flag is kept there.
        updateButtonsVisibility(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);

        // Syncs the move-to-content button and the scale view with the current camera once the map
        // controller is available.
        refreshMapLayerView(false);

        return holder.getContainerView();
    }

    /**
     * Only raises an event; this fragment does not move the camera itself.
     */
    private void onMoveToContentClicked(View v) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(
                    MapFragment.this, MapFragmentEvent.MOVE_TO_CONTENT_CLICKED);
        }
    }

    /**
     * Waits for the map controller, so nothing happens while there is no map child.
     */
    private void onCompassClicked(View v) {
        withMapBoxFragment(this::onCompassMapAction);
    }

    /**
     * A scaled-down compass resets the bearing to north; otherwise the click opens the fullscreen
     * map screen.
     */
    private void onCompassMapAction(MapBoxFragment.MapBoxController mapBoxController) {
        if (compassButton.isScaledDown()) {
            mapBoxController.resetNorth();
        } else {
            getFragmentNavigator().navigateTo(
                    FullscreenMapFragment.newInstance(), null);
        }
    }

    private void onTourPlannerClicked(View v) {
        getFragmentNavigator().navigateTo(TourPlannerModuleFragment.newInstance(), null);
    }

    /**
     * Flips the stored flag and redraws at once with the availability kept in the button tag.
     */
    private void onOfflineModeClicked(View v) {
        offlineModeSettings.toggleOfflineMode();

        refreshOfflineModeButton();
    }

    /**
     * Opens the layer banner only after a controller is delivered, so it never opens while no map
     * child exists.
     */
    private void onMapLayerClicked(View v) {
        withMapBoxFragment(this::openMapLayerSettings);
    }

    /**
     * The banner is shown as a dialog of the current module; if the navigator has no current
     * module, nothing appears.
     */
    private void openMapLayerSettings(MapBoxFragment.MapBoxController mapBoxController) {
        final ModuleFragment module = (ModuleFragment) getFragmentNavigator().getCurrentModule();
        if (module != null) {
            final MapLayerBanner mapLayerBanner = MapLayerBanner.newInstance(requireContext());
            module.showDialog(mapLayerBanner, MapLayerBanner.class.getName());
        }
    }

    /**
     * Passes the location button's listener straight to the map child's performAction.
     */
    private void requestMapAction(MapActionButton.Listener listener) {
        mapBoxFragment.performAction(listener);
    }

    /**
     * Buddy beacon watching runs its prelaunch checks with this fragment as host.
     */
    private void onBeaconWatchingClicked(View v) {
        BuddyBeaconHelper.buddyBeaconWatchingPrelaunchChecks(this, null);
    }

    /**
     * Observes with the view lifecycle owner, so updates stop when the view is destroyed and start
     * again for a new view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedUserViewModel.user(this).observe(getViewLifecycleOwner(), this::onUserChanged);
    }

    /**
     * Each user change rebuilds the extra options menu, since pro membership decides which items
     * are visible.
     */
    private void onUserChanged(User user) {
        this.user = user;

        updateMenu();
    }

    /**
     * The child back stack decides fullscreen: any entry enters it, an empty stack leaves it. The
     * matching event is then forwarded.
     */
    @Override
    public void onBackStackChanged() {
        MapFragmentEvent event;

        // For example, one pushed child fragment gives a count of 1, which selects DOWNLOAD_SHOW.
        int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            event = MapFragmentEvent.DOWNLOAD_HIDE;
        } else {
            event = MapFragmentEvent.DOWNLOAD_SHOW;
        }

        // Each case toggles only when the current mode differs, so repeated back stack changes do
        // not flip fullscreen back and forth.
        switch (event) {
            case DOWNLOAD_SHOW:
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
        }

        // Forwarded after the mode switch, so the listener sees the new fullscreen state.
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(MapFragment.this, event);
        }
    }

    /**
     * Writes the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(StateBundle.FULLSCREEN, fullscreen);
        outState.putBoolean(StateBundle.BUTTONS_VISIBLE, buttonsVisible);
        outState.putBoolean(StateBundle.BOTTOM_BUTTONS_VISIBLE, bottomButtonsVisible);
        outState.putBoolean(StateBundle.MOVE_TO_CONTENT_BUTTON_ENABLED, moveToContentButtonEnabled);
        outState.putBoolean(StateBundle.MAP_SCALE_VIEW_ENABLED, mapScaleViewEnabled);
        outState.putBoolean(StateBundle.OFFLINE_MODE_BUTTON_ENABLED, offlineModeButtonEnabled);
        outState.putInt(StateBundle.PADDING_START, paddingStart);
        outState.putInt(StateBundle.PADDING_TOP, paddingTop);
        outState.putInt(StateBundle.PADDING_END, paddingEnd);
        outState.putInt(StateBundle.PADDING_BOTTOM, paddingBottom);
        outState.putInt(StateBundle.ADDITIONAL_MAP_SCALE_PADDING, additionalMapScalePadding);
        // A null array is not written; restoring then yields null from getIntArray.
        if (fullscreenPadding != null) {
            outState.putIntArray(StateBundle.FULLSCREEN_PADDING, fullscreenPadding);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the two local receivers and the offline settings listener only while started;
     * onStop removes all three in the same set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Screen changes and speed dial selections are delivered through the local broadcast
        // manager, so they only reach this fragment between onStart and onStop.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(lifecycleListener, ScreenChangeReceiver.createIntentFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(navigationListener, SpeedDialFragment.SpeedDialItemReceiver.createIntentFilter());

        // Offline setting changes reach onSharedPreferenceChanged while registered.
        OfflineSettings.registerListener(requireContext(), this);
    }

    /**
     * Unregisters before calling super, mirroring onStart, so no broadcast reaches a stopped
     * fragment.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(lifecycleListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(navigationListener);

        OfflineSettings.unregisterListener(requireContext(), this);

        super.onStop();
    }

    /**
     * Any preference change reported here redraws the offline button, whatever the key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        refreshOfflineModeButton();
    }

    /**
     * Reflects the flag that toggleFullscreen flips; the screen receivers and the back stack logic
     * read it to avoid redundant toggles.
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Turns the compass icon against the device heading; a null reading resets it to 0.
     */
    @Override
    public void onCompassChanged(MapBoxFragment mapBoxFragment, CompassData compassData) {
        // A heading of 90.4 rounds to 90 and is negated to -90, so the needle counter-rotates to
        // keep north in place.
        int heading = (compassData != null ? -Math.round(compassData.getHeading()) : 0);
        compassButton.setCompassRotation(heading);
    }

    /**
     * Returns true only when a fullscreen listener handled the click.
     */
    @Override
    public boolean onMapClicked(MapBoxFragment mapBoxFragment, LatLng latLng) {
        // In fullscreen the click calls enterFullscreen, otherwise exitFullscreen; the receiver
        // decides what each means.
        if (fullscreenListener != null) {
            if (isFullscreen()) {
                fullscreenListener.enterFullscreen();
            } else {
                fullscreenListener.exitFullscreen();
            }

            return true;
        }

        return false;
    }

    /**
     * With no listener the long press is reported as unhandled, so the map child falls back to its
     * default handling.
     */
    @Override
    public boolean onMapLongPressed(MapBoxFragment mapBoxFragment, LatLng latLng) {
        // The listener's own result is returned, so it may decline the press.
        return moveToContentListener != null
                ? moveToContentListener.onMapLongPressed(MapFragment.this, latLng) : false;
    }

    @Override
    public void onLocationChanged(MapBoxFragment mapBoxFragment, Location location) {
        if (moveToContentListener != null) {
            moveToContentListener.onLocationChanged(MapFragment.this, location);
        }
    }

    @Override
    public void onSnippetClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetClicked(MapFragment.this, snippet);
        }
    }

    /**
     * With no listener this returns true, marking the press as handled. A listener that returns
     * false asks for the default action instead.
     */
    @Override
    public boolean onSnippetLongPressed(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng latLng) {
        // The short-circuit means the listener is only asked when it exists.
        return moveToContentListener == null
                || moveToContentListener.onSnippetLongPressed(MapFragment.this, snippet, latLng);
    }

    @Override
    public void onSnippetDragged(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng from, LatLng to) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetDragged(MapFragment.this, snippet, from, to);
        }
    }

    @Override
    public void onSegmentClicked(MapBoxFragment mapBoxFragment, Segment segment, LatLng latLng) {
        if (moveToContentListener != null) {
            moveToContentListener.onSegmentClicked(MapFragment.this, segment, latLng);
        }
    }

    @Override
    public void onSnippetsClicked(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> snippets) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetsClicked(MapFragment.this, latLng, snippets);
        }
    }

    @Override
    public void onSnippetInfoClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetInfoClicked(MapFragment.this, snippet);
        }
    }

    @Override
    public void onSegmentLongClicked(MapBoxFragment mapBoxFragment, Segment segment, LatLng latLng) {
        if (moveToContentListener != null) {
            moveToContentListener.onSegmentLongClicked(MapFragment.this, segment, latLng);
        }
    }

    @Override
    public void onSnippetsLongClicked(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> snippets) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetsLongClicked(MapFragment.this, latLng, snippets);
        }
    }

    /**
     * Returns the listener's info view, or null when there is no listener.
     */
    @Override
    public View getSnippetInfoView(MapBoxFragment mapBoxFragment, OoiSnippet snippet) {
        return moveToContentListener != null
                ? moveToContentListener.getSnippetInfoView(MapFragment.this, snippet) : null;
    }

    @Override
    public void onSnippetInfoLongClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetInfoLongClicked(MapFragment.this, snippet);
        }
    }

    @Override
    public void onSnippetInfoWindowClosed(MapBoxFragment mapBoxFragment, OoiSnippet snippet) {
        if (moveToContentListener != null) {
            moveToContentListener.onSnippetInfoWindowClosed(MapFragment.this, snippet);
        }
    }

    @Override
    public void onMarkerClicked(MapBoxFragment mapBoxFragment, String refId, Marker id) {
        if (moveToContentListener != null) {
            moveToContentListener.onMarkerClicked(MapFragment.this, refId, id);
        }
    }

    /**
     * Returns the listener's marker info view, or null when there is no listener; refId may be
     * null.
     */
    @Override
    public View getMarkerInfoView(MapBoxFragment mapBoxFragment, String refId, Marker id) {
        return moveToContentListener != null
                ? moveToContentListener.getMarkerInfoView(MapFragment.this, refId, id) : null;
    }

    @Override
    public void onMarkerInfoWindowClicked(MapBoxFragment mapBoxFragment, String refId, Marker id) {
        if (moveToContentListener != null) {
            moveToContentListener.onMarkerInfoWindowClicked(MapFragment.this, refId, id);
        }
    }

    @Override
    public void onMarkerInfoWindowLongClicked(MapBoxFragment mapBoxFragment, String refId, Marker marker) {
        if (moveToContentListener != null) {
            moveToContentListener.onMarkerInfoWindowLongClicked(MapFragment.this, refId, marker);
        }
    }

    /**
     * Redraws the offline button using the availability kept in its tag. A missing button or tag
     * counts as not available.
     */
    private void refreshOfflineModeButton() {
        // For example, a tag of Boolean.TRUE gives true, and a tag of null gives false.
        Boolean offlineModeAvailable = (
                offlineModeButton != null && offlineModeButton.getTag() != null
                        ? (Boolean) offlineModeButton.getTag() : null);

        updateOfflineModeButton(offlineModeAvailable != null && offlineModeAvailable);
    }

    /**
     * Stores the availability in the tag first, then picks one of three looks: activated, can
     * activate, or hidden.
     */
    private void updateOfflineModeButton(boolean offlineModeAvailable) {
        if (offlineModeButton == null) {
            return;
        }

        offlineModeButton.setTag(offlineModeAvailable);

        // If offline mode is enabled and no save is running, the button shows a white check on
        // gray as "activated". For example, a disabled mode with availability true gives the
        // white-backed "deactivated" look instead.
        if (offlineModeButtonEnabled) {
            if (!SaveOfflineService.isRunning() && offlineModeSettings.getOfflineModeEnabled()) {
                offlineModeButton.setImageResource(R.drawable.ic_checkmark_white_24dp);
                offlineModeButton.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.oa_gray_3f)));
                offlineModeButton.setVisibility(View.VISIBLE);
                offlineModeButton.setContentDescription(
                        getString(R.string.alert_offline_mode_activated));

                return;
            } else if (!SaveOfflineService.isRunning() && offlineModeAvailable) {
                offlineModeButton.setImageResource(R.drawable.ic_checkmark_24dp);
                offlineModeButton.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.oa_white)));
                offlineModeButton.setVisibility(View.VISIBLE);
                offlineModeButton.setContentDescription(
                        getString(R.string.alert_offline_mode_deactivated));

                return;
            }
        }

        // Reached when the button is disabled by config, a save is running, or offline mode is off
        // and not available.
        offlineModeButton.setVisibility(View.GONE);
    }

    /**
     * Fades the whole button layout and updates clickability, so faded buttons cannot be tapped.
     */
    private void updateButtonsVisibility(boolean visible, boolean animated) {
        buttonsVisible = visible;

        float alpha = (visible ? 1 : 0);

        if (animated) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }

        // The move-to-content button also needs its enabled flag. The bottom row needs
        // bottomButtonsVisible as well, so hiding only the bottom row keeps them inert when the
        // rest reappears.
        moveToContentButton.setClickable(visible && moveToContentButtonEnabled);
        compassButton.setClickable(visible);
        tourPlannerButton.setClickable(visible);
        mapLayerButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsButton.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
        beaconWatchingButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * Fades only the bottom row and sets its clickability.
     */
    public void setBottomButtonsVisible(boolean visible, boolean animated) {
        // Ignored in fullscreen, so the stored bottom flag is not overwritten while everything is
        // hidden.
        if (fullscreen) {
            return;
        }

        bottomButtonsVisible = visible;

        float alpha = (visible ? 1 : 0);

        if (animated) {
            locationButton.animate().alpha(alpha).start();
            mapLayerButton.animate().alpha(alpha).start();
            additionalOptionsButton.animate().alpha(alpha).start();

            // The beacon button is only faded while visible, so a hidden one keeps its alpha for
            // when the map style reveals it.
            if (beaconWatchingButton.getVisibility() == View.VISIBLE) {
                beaconWatchingButton.animate().alpha(alpha).start();
            }
        } else {
            locationButton.setAlpha(alpha);
            mapLayerButton.setAlpha(alpha);
            additionalOptionsButton.setAlpha(alpha);

            if (beaconWatchingButton.getVisibility() == View.VISIBLE) {
                beaconWatchingButton.setAlpha(alpha);
            }
        }

        // Clickability is set for all four buttons, including a hidden beacon button.
        locationButton.setClickable(visible);
        mapLayerButton.setClickable(visible);
        additionalOptionsButton.setClickable(visible);
        beaconWatchingButton.setClickable(visible);
    }

    /**
     * Does nothing without an activity, because the padding math needs a context.
     */
    public void toggleFullscreen() {
        // Returning here leaves the flag unchanged and sends no event.
        if (getActivity() == null) {
            return;
        }

        // The assignment flips the flag first and then tests the new value, so the branch taken is
        // the mode being entered.
        if (fullscreen = !fullscreen) {
            updateButtonsVisibility(false, true);

            // At density 2, 90dp is 180px, so the buttons slide 180px past the top and bottom
            // edges.
            int pixelOffset = -DisplayUtils.dpToPx(requireContext(), 90);

            animatePadding(0, pixelOffset, 0, pixelOffset, additionalMapScalePadding, false);
            // In fullscreen the move-to-content button is out of sight, so the scale appears
            // whenever it is enabled.
            updateMapScaleView(mapScaleViewEnabled);
        } else {
            updateButtonsVisibility(true, true);

            // persist is false, so the stored padding is only read, and the fullscreen shift never
            // replaces it.
            animatePadding(
                    paddingStart, paddingTop, paddingEnd, paddingBottom, additionalMapScalePadding, false);

            // The scale is hidden again only when the move-to-content button is visible, because
            // both would compete for the same spot.
            if (moveToContentButton.getVisibility() == View.VISIBLE) {
                updateMapScaleView(false);
            }
        }

        // The event is sent after the animations start and reports the new state.
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(
                    MapFragment.this,
                    (fullscreen
                            ? MapFragmentEvent.FULLSCREEN_ENABLED : MapFragmentEvent.FULLSCREEN_DISABLED));
        }
    }

    /**
     * Rebuilds the extra options button from the menu resource, using membership, purchase options
     * and feature flags.
     */
    private void updateMenu() {
        // Available Options
        boolean isPro = (user != null && user.getMembership() != null && user.getMembership().isProUser());
        // canPurchase lets a non-pro user see the pro items as well.
        boolean canPurchase = PurchaseSettings.proAccountUpgradesAvailable(requireContext());
        boolean skylineEnabled = getResources().getBoolean(R.bool.skyline__enabled);
        boolean buddyBeaconEnabled = getResources().getBoolean(R.bool.buddy_beacon__enabled);
        boolean destinationApp = getResources().getBoolean(R.bool.destination_app__enabled);

        List<MenuItem> overflowItems = new ArrayList<>();
        List<MenuItem> specialItems = new ArrayList<>();
        List<MenuItem> overflowMenuItems = new ArrayList<>();

        // No menu resource means an empty menu, and the button ends up hidden.
        Menu menu = (menuId != null
                ? new NavigationMenuBuilder(requireContext())
                .inflate(menuId)
                .build()
                : null);

        if (menu != null) {
            // Skyline shows for pro, purchasable or destination builds, and only if skyline is
            // enabled. For example, a non-pro user with no purchase on a destination build with
            // skyline enabled sees it.
            MenuItem skylineMenuItem = menu.findItem(R.id.map_skyline);
            if (skylineMenuItem != null) {
                skylineMenuItem.setVisible((isPro || canPurchase || destinationApp) && skylineEnabled);
                specialItems.add(skylineMenuItem);
            }

            MenuItem myMapMenuItem = menu.findItem(R.id.map_my_map);
            if (myMapMenuItem != null) {
                // My map needs pro or a purchase option; it has no feature flag of its own.
                myMapMenuItem.setVisible(isPro || canPurchase);
                specialItems.add(myMapMenuItem);
            }

            MenuItem buddyBeaconMenuItem = menu.findItem(R.id.map_buddybeacon);
            if (buddyBeaconMenuItem != null) {
                // Buddy beacon needs pro or a purchase option and its feature flag.
                buddyBeaconMenuItem.setVisible((isPro || canPurchase) && buddyBeaconEnabled);
                specialItems.add(buddyBeaconMenuItem);
            }

            // Splits every item by visibility: visible items go to overflowItems, hidden ones to
            // overflowMenuItems.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem.isVisible()) {
                    overflowItems.add(menuItem);
                } else {
                    overflowMenuItems.add(menuItem);
                }
            }
        }

        // The count of visible items picks the button behavior. With 0 the button is hidden, with
        // 1 it takes that item's icon and action, and with more it opens the speed dial.
        if (overflowItems.size() == 0) {
            additionalOptionsButton.setVisibility(View.GONE);
        } else if (overflowItems.size() == 1) {
            additionalOptionsButton.setVisibility(View.VISIBLE);

            MenuItem menuItem = overflowItems.get(0);

            int id = menuItem.getItemId();
            additionalOptionsButton.setImageDrawable(menuItem.getIcon());
            additionalOptionsButton.setOnClickListener((view) -> onMenuItemSelected(id, view));
        } else {
            additionalOptionsButton.setVisibility(View.VISIBLE);
            additionalOptionsButton.setOnClickListener((view) -> showOverflowMenu(
                    overflowMenuItems,
                    specialItems,
                    view));
        }
    }

    /**
     * Routes a single-item click through the same handler as the speed dial broadcast.
     */
    private void onMenuItemSelected(int id, View view) {
        navigationListener.onItemSelected(id);
    }

    /**
     * Turns the items into id arrays and places the speed dial just above the options button.
     */
    private void showOverflowMenu(List<MenuItem> items, List<MenuItem> specialItems, View view) {
        // Only item ids are passed on; the speed dial rebuilds the items from menuId.
        int[] resIds = new int[items.size()];
        for (int i = 0; i < resIds.length; i++) {
            resIds[i] = items.get(i).getItemId();
        }

        int[] specialResIds = new int[specialItems.size()];
        for (int i = 0; i < specialResIds.length; i++) {
            specialResIds[i] = specialItems.get(i).getItemId();
        }

        // Position

        final int screenHeight = requireContext().getResources().getDisplayMetrics().heightPixels;
        // The button's on-screen position, with location[1] as its top edge in pixels.
        int[] location = new int[2];
        additionalOptionsButton.getLocationOnScreen(location);
        final int additionalOptionsButtonY = location[1];

        // Distance from the button's bottom edge to the screen bottom, plus 18dp. For example,
        // height 2000, top 1700 and button height 150 give 150, plus 36 at density 2, so 186.
        int bottom = screenHeight - additionalOptionsButtonY - additionalOptionsButton.getHeight();
        bottom = bottom + DisplayUtils.dpToPx(requireContext(), 18);

        // 12dp and the computed bottom fill the last two entries of the margin array.
        int[] margin = {0, 0, DisplayUtils.dpToPx(requireContext(), 12), bottom};

        // The speed dial is opened through the fragment navigator with menuId, the item ids, a
        // close icon, the margins and the special ids.
        getFragmentNavigator().navigateTo(
                SpeedDialFragment.newInstance(
                        false,
                        menuId,
                        resIds,
                        R.drawable.ic_clear_group_a_24dp,
                        margin,
                        specialResIds), null);
    }

    /**
     * Handles the two offline hint dialogs by tag. Only the positive button changes the setting;
     * the checkbox is honored for any button.
     */
    @Override
    public void onClick(AlertDialogFragment alertDialogFragment, int i) {
        // A positive answer enables offline mode and redraws the button at once.
        if ("dialog_offline_mode_activate".equals(alertDialogFragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (i == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(true);
                refreshOfflineModeButton();
            }
            // A checked "don't show again" box suppresses the activation hint, so
            // onOfflineStateChanged vibrates instead next time.
            if (alertDialogFragment.isChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_activation_hint_dialog");
            }
        }
        if ("dialog_offline_mode_deactivate".equals(alertDialogFragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (i == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(false);
                refreshOfflineModeButton();
            }
            if (alertDialogFragment.isChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_deactivation_hint_dialog");
            }
        }
    }

    /**
     * Shows the beacon button only for styles with the buddy beacon overlay; on tablets it also
     * retints buttons for dark styles.
     */
    @Override
    public void onMapStyleChanged(MapBoxFragment mapBoxFragment, MapStyle mapStyle) {
        // The beacon button's visibility follows the style, independent of the bottom row's alpha.
        if (mapStyle.getOverlays().contains(BaseMapOverlay.Name.BUDDY_BEACON)) {
            beaconWatchingButton.setVisibility(View.VISIBLE);
        } else {
            beaconWatchingButton.setVisibility(View.GONE);
        }

        // Retinting happens only on tablets: gray backgrounds for a dark style, white for a light
        // one.
        if (ScreenUtils.isTablet(requireContext())) {
            boolean darkMapStyle = mapStyle.isDarkMode(requireContext());

            // Null entries are skipped, in case the callback comes before onCreateView bound the
            // buttons.
            for (View mapButton : Arrays.asList(locationButton, mapLayerButton, compassButton, offlineModeButton)) {
                if (mapButton == null) {
                    continue;
                }

                mapButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                                requireContext(),
                                darkMapStyle ? R.color.oa_gray_3f : R.color.oa_white));
            }

            // The dark flag is passed on through onOfflineAvailabilityChanged of the fragment
            // listener.
            if (moveToContentListener != null) {
                moveToContentListener.onOfflineAvailabilityChanged(MapFragment.this, darkMapStyle);
            }
        }
    }

    /**
     * Updates the location button's icon and tint for the new tracking mode, then forwards the
     * mode.
     */
    @Override
    public void onLayerChangedOnMap(MapBoxFragment mapBoxFragment, TrackingMode trackingMode) {
        updateLocationButton(trackingMode);

        if (moveToContentListener != null) {
            moveToContentListener.onMapLayerChanged(MapFragment.this, trackingMode);
        }
    }

    /**
     * Forwards the idle notice; no local state changes.
     */
    @Override
    public void onCameraIdle(MapBoxFragment mapBoxFragment) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(MapFragment.this, MapFragmentEvent.CAMERA_IDLE);
        }
    }

    /**
     * Forwards the change, turns the compass by the map bearing, then checks whether the
     * move-to-content button should show, using the new zoom and the bounds as a bounding box,
     * with animation.
     */
    @Override
    public void onCameraChanged(MapBoxFragment mapBoxFragment, CameraPosition position, LatLngBounds latLngBounds) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(MapFragment.this, MapFragmentEvent.CAMERA_CHANGED);
        }

        // Compass rotation

        final int rotation = (int) Math.round(-position.bearing);
        // Negated and rounded bearing; a bearing of 45.6 gives -46.
        compassButton.setMapRotation(rotation);

        // Move to content button

        updateCamera(position.zoom, GeoFactory.bboxFromLatLngBounds(latLngBounds), true);
    }

    /**
     * Translates availability into one of two fragment events for the listener.
     */
    @Override
    public void onOfflineAvailabilityChanged(MapBoxFragment mapBoxFragment, boolean available) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(
                    MapFragment.this,
                    available ? MapFragmentEvent.OFFLINE_SAVING_AVAILABLE : MapFragmentEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    /**
     * Redraws the button with the reported state. Once the map is ready, it tells the user when
     * the state and the offline setting disagree.
     */
    @Override
    public void onOfflineStateChanged(MapBoxFragment mapBoxFragment, boolean activated) {
        // The reported flag is stored as the button's availability before any dialog logic.
        updateOfflineModeButton(activated);

        // Without a ready map, only the button is updated and no hint appears.
        if (this.mapBoxFragment == null || !this.mapBoxFragment.isMapReady()) {
            return;
        }

        OfflineSettings offlineSettings = new OfflineSettings(requireContext());
        DialogSettings dialogSettings = new DialogSettings(requireContext());

        // Offline mode is on but the map reports it is not active: a deactivation hint offers to
        // switch it off, or a toast appears once the hint is suppressed.
        if (!SaveOfflineService.isRunning() && offlineSettings.getOfflineModeEnabled() && !activated) {
            // The dialog tag matches the one checked in onClick.
            if (dialogSettings.shouldShowDialog("offline_mode_deactivation_hint_dialog")) {
                showDialog(
                        AlertDialogFragment.builder()
                                .message(getString(R.string.alert_offlinemode_textandroid))
                                .positiveButton(getString(R.string.offline_mode_deactivate))
                                .neutralButton(getString(R.string.alert_okay_got_it))
                                .title(getString(R.string.alert_offline_mode_activated))
                                .cancelableOnTouchOutside(true)
                                .autoDismissOnSingleChoice(false)
                                .checkBoxText(getString(R.string.notShowAnymore))
                                .build(),
                        "dialog_offline_mode_deactivate");
            } else {
                // Shown near the top, 125dp down, when the deactivation hint dialog is suppressed.
                Toast toast = Toast.makeText(requireContext(), R.string.alert_offlinemode_notification, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPx(requireContext(), 125));
                toast.show();
            }
        } else if (!SaveOfflineService.isRunning() && !offlineSettings.getOfflineModeEnabled() && activated) {
            if (dialogSettings.shouldShowDialog("offline_mode_activation_hint_dialog")) {
                showDialog(
                        AlertDialogFragment.builder()
                                .message(getString(R.string.alert_map_downloaded_text))
                                .positiveButton(getString(R.string.activate))
                                .neutralButton(getString(R.string.alert_okay_got_it))
                                .title(getString(R.string.offline_mode_offline_maps_available))
                                .cancelableOnTouchOutside(true)
                                .autoDismissOnSingleChoice(false)
                                .checkBoxText(getString(R.string.notShowAnymore))
                                .build(),
                        "dialog_offline_mode_activate");
            } else {
                // getContext is used here, so the call goes ahead even if the fragment has been
                // detached.
                VibratorUtils.vibrateUiNotify(getContext());
            }
        }
    }

    /**
     * Reruns the move-to-content check with the controller's current zoom and bounds.
     */
    private void refreshMapLayerView(boolean animated) {
        withMapBoxFragment((mapBoxController) -> {
            updateMoveToContentButton(animated, mapBoxController);
        });
    }

    /**
     * Feeds the controller's zoom and visible bounds into updateCamera.
     */
    private void updateMoveToContentButton(boolean animated, MapBoxFragment.MapBoxController mapBoxController) {
        updateCamera(
                mapBoxController.getZoom(),
                mapBoxController.getVisibleBounds(),
                animated);
    }

    /**
     * Shows the move-to-content button when it is enabled and the given box differs from the map's
     * visible bounds; otherwise it hides it. The scale is then shown or hidden to match.
     */
    private void updateCamera(double zoom, BoundingBox boundingBox, boolean animated) {
        BoundingBox mapBoundingBox = null;
        // Without a map child the bounds stay null, which always hides the button.
        if (mapBoxFragment != null) {
            mapBoundingBox = mapBoxFragment.getVisibleBounds();
        }

        // Tracks whether the button ended up hidden. For example, when the scale is enabled and
        // the boxes are equal, the button is hidden, so the scale shows even out of fullscreen.
        boolean moveToContentHidden = false;

        // Center to content button

        if (moveToContentButtonEnabled
                && mapBoundingBox != null
                && !GeoUtils.boxesEqual(boundingBox, mapBoundingBox)) {
            // The first argument picks animated (1) or immediate (0); the second is the target
            // visibility.
            moveToContentButton.setVisibilityState(animated ? 1 : 0, true);
        } else {
            // Hidden because the button is disabled, the map bounds are missing, or the boxes are
            // equal.
            moveToContentButton.setVisibilityState(animated ? 1 : 0, false);

            // No button shown, show the map scale view
            moveToContentHidden = true;
        }

        // Map scale view

        updateMapScaleView(mapScaleViewEnabled && (fullscreen || moveToContentHidden));
    }

    /**
     * Static helper, so the controller callback holds no reference to the fragment.
     */
    private static void setMapScaleEnabled(boolean visible, MapBoxFragment.MapBoxController mapBoxController) {
        mapBoxController.setScaleEnabled(visible);
    }

    /**
     * Applies the scale state through the controller; nothing happens without a map child.
     */
    private void updateMapScaleView(boolean scaleViewVisible) {
        withMapBoxFragment(
                (mapBoxController) -> setMapScaleEnabled(scaleViewVisible, mapBoxController));
    }

    @Override
    public void onMapScroll(MapBoxFragment mapBoxFragment) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(MapFragment.this, MapFragmentEvent.MAP_SCROLL);
        }
    }

    @Override
    public void onMapScale(MapBoxFragment mapBoxFragment) {
        if (moveToContentListener != null) {
            moveToContentListener.onMapEvent(MapFragment.this, MapFragmentEvent.MAP_SCALE);
        }
    }

    /**
     * Public entry for running code against the map controller. Nothing happens while no map child
     * exists, and requestController decides when the listener runs.
     */
    public void withMapBoxFragment(ResultListener<MapBoxFragment.MapBoxController> resultListener) {
        if (mapBoxFragment != null) {
            mapBoxFragment.requestController(resultListener);
        }
    }

    /**
     * Applies a screen's configuration. Null fields keep the current state, padding is merged with
     * the navigation insets, and the menu is rebuilt only when the menu resource changes.
     */
    public void applyState(SpeedDialConfig speedDialConfig, NavigationInsets navigationInsets) {
        // Scrolling follows the enabled flag on every call, so it is always set.
        setMapScrolling(speedDialConfig.enabled);
        // Only a non-null overlay changes the bottom row, animated; in fullscreen the call does
        // nothing.
        if (speedDialConfig.overlay != null) {
            setBottomButtonsVisible(speedDialConfig.overlay, true);
        }
        // labelRes is passed as the compass button's visibility value.
        if (speedDialConfig.labelRes != null) {
            compassButton.setVisibility(speedDialConfig.labelRes);
        }
        // iconRes is passed as the tour planner button's visibility value, and the offline
        // button's top margin follows it.
        if (speedDialConfig.iconRes != null) {
            tourPlannerButton.setVisibility(speedDialConfig.iconRes);
            // With the tour planner present the offline button's top margin is -22dp; with it GONE
            // the margin is -2dp.
            if (tourPlannerButton.getVisibility() != View.GONE) {
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) offlineModeButton.getLayoutParams();
                buttonLayoutParams.topMargin = -DisplayUtils.dpToPx(requireContext(), 22);
                offlineModeButton.setLayoutParams(buttonLayoutParams);
            } else {
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) offlineModeButton.getLayoutParams();
                buttonLayoutParams.topMargin = -DisplayUtils.dpToPx(requireContext(), 2);
                offlineModeButton.setLayoutParams(buttonLayoutParams);
            }
        }
        // scrimEnabled becomes the scale flag and is applied at once, so the scale can appear even
        // out of fullscreen.
        if (speedDialConfig.scrimEnabled != null) {
            mapScaleViewEnabled = speedDialConfig.scrimEnabled;
            updateMapScaleView(mapScaleViewEnabled);
        }
        // autoCollapse decides whether the offline button may show at all, and the button is
        // redrawn straight away.
        if (speedDialConfig.autoCollapse != null) {
            offlineModeButtonEnabled = speedDialConfig.autoCollapse;
            refreshOfflineModeButton();
        }
        // showLabels enables the move-to-content button; refreshMapLayerView below applies it.
        if (speedDialConfig.showLabels != null) {
            moveToContentButtonEnabled = speedDialConfig.showLabels;
        }

        // Runs after the flags above are set, so the move-to-content button and scale see the new
        // values.
        refreshMapLayerView(true);

        // Apply padding

        final int[] padding = speedDialConfig.padding;
        // With insets enabled, the bottom value is combined with the inset. This writes into the
        // config's own padding array.
        if (navigationInsets.enabled) {
            // A -1 bottom becomes the inset alone; otherwise both add up. For example, inset 48
            // with 16 gives 64, and with -1 gives 48.
            padding[3] = (padding[3] == -1 ? navigationInsets.bottomPadding : navigationInsets.bottomPadding + padding[3]);
        }
        // The config's margins become the fullscreen overrides and may be null.
        fullscreenPadding = speedDialConfig.margins;
        // position is passed as the map scale padding.
        applyPadding(padding[0], padding[1], padding[2], padding[3], speedDialConfig.position);

        // Update menu
        if (!Objects.equals(speedDialConfig.menuRes, menuId)) {
            // Compared with Objects.equals, so null and unchanged ids skip the rebuild.
            menuId = speedDialConfig.menuRes;
            updateMenu();
        }
    }

    /**
     * Calls the map child directly rather than through withMapBoxFragment.
     */
    private void setMapScrolling(boolean enabled) {
        mapBoxFragment.setScrollingEnabled(enabled);
    }

    /**
     * In fullscreen it only stores the sides and sets the map padding from fullscreenPadding; out
     * of fullscreen it animates and stores through animatePadding.
     */
    private void applyPadding(int left, int top, int right, int bottom, int mapScalePadding) {
        // The button layout stays where fullscreen put it, so the stored values apply when
        // fullscreen ends.
        if (fullscreen) {
            paddingStart = (left != -1 ? left : paddingStart);
            paddingTop = (top != -1 ? top : paddingTop);
            paddingEnd = (right != -1 ? right : paddingEnd);
            paddingBottom = (bottom != -1 ? bottom : paddingBottom);
            additionalMapScalePadding = (mapScalePadding != -1 ? mapScalePadding : additionalMapScalePadding);

            // The map padding only changes here when overrides exist; a -1 override takes the side
            // passed in, and the top adds the scale padding.
            if (fullscreenPadding != null) {
                int fullscreenLeftPadding = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : left;
                int fullscreenTopPadding = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
                int fullscreenRightPadding = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : right;
                int fullscreenBottomPadding = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bottom;

                mapBoxFragment.setPadding(
                        fullscreenLeftPadding,
                        fullscreenTopPadding + mapScalePadding,
                        fullscreenRightPadding,
                        fullscreenBottomPadding);
            }
        } else {
            // persist is true, so the new sides become the stored padding as well as the animation
            // target.
            animatePadding(left, top, right, bottom, mapScalePadding, true);
        }
    }

    /**
     * When persist is true, sides given as -1 keep the stored value. Whether or not persist is
     * set, the button layout is animated to the values passed in, a -1 side to the stored one. The map scale padding is
     * added to the top map padding only. For example, top 40 with mapScalePadding 24 gives a top
     * map padding of 64.
     */
    private void animatePadding(
            int left,
            int top,
            int right,
            int bottom,
            int mapScalePadding,
            boolean persist) {
        // Only callers that pass true update the stored padding; toggleFullscreen passes false so
        // its fullscreen shift is never stored.
        if (persist) {
            paddingStart = (left != -1 ? left : paddingStart);
            paddingTop = (top != -1 ? top : paddingTop);
            paddingEnd = (right != -1 ? right : paddingEnd);
            paddingBottom = (bottom != -1 ? bottom : paddingBottom);
            additionalMapScalePadding = (mapScalePadding != -1 ? mapScalePadding : additionalMapScalePadding);
        }
        // a side given as -1 (not set) keeps the stored value
        left = left != -1 ? left : paddingStart;
        top = top != -1 ? top : paddingTop;
        right = right != -1 ? right : paddingEnd;
        bottom = bottom != -1 ? bottom : paddingBottom;

        // Animate the content of the parent
        PaddingAnimator.animate(buttonLayout, left, top, right, bottom);

        // In fullscreen with overrides, each non-(-1) override replaces its side. For example,
        // override top 100 with scale padding 24 gives a map top of 124, while the buttons still
        // animate to the computed sides.
        if (fullscreen && fullscreenPadding != null) {
            int fullscreenLeftPadding = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : left;
            int fullscreenTopPadding = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
            int fullscreenRightPadding = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : right;
            int fullscreenBottomPadding = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bottom;

            // Only fullscreen
            mapBoxFragment.setPadding(
                    fullscreenLeftPadding,
                    fullscreenTopPadding + mapScalePadding,
                    fullscreenRightPadding,
                    fullscreenBottomPadding);
        } else {
            // Animate the content
            mapBoxFragment.setPadding(left, top + mapScalePadding, right, bottom);
        }
    }

    /**
     * Turns the map's own compass on or off through the controller; used when the offline map
     * screen is shown or hidden.
     */
    private void updateCompassMapState(boolean enabled) {
        withMapBoxFragment((mapBoxController) ->
                setCompassEnabled(enabled, mapBoxController));
    }

    private static void setCompassEnabled(boolean enabled, MapBoxFragment.MapBoxController mapBoxController) {
        mapBoxController.setCompassEnabled(enabled);
    }

    /**
     * Nothing happens before the button is bound.
     */
    private void updateLocationButton(TrackingMode trackingMode) {
        if (locationButton != null) {
            // A tint is applied only when the mode has one and the fragment still has a context;
            // otherwise any earlier tint is cleared.
            if (trackingMode.hasColorFilter() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), trackingMode.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
            // The icon always follows the tracking mode, tinted or not.
            locationButton.setImageResource(trackingMode.getIconRes());
        }
    }

    /**
     * Acknowledging the skyline or beacon pages records that they were seen, so they are not shown
     * again.
     */
    @Override
    public void onDialogPositive(VerboseDialogFragment verboseDialogFragment) {
        // Both beacon tags share one setting, so finishing either set marks the beacon onboarding
        // as shown.
        if ("dialog_skyline_onboarding".equals(verboseDialogFragment.getTag())) {
            skylineSettings.setOnboardingSeen(true);
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(verboseDialogFragment.getTag())
                || "dialog_bubbybeacon_watching_knowledgepages".equals(verboseDialogFragment.getTag())) {
            new BuddyBeaconSettings(requireContext()).setOnboardingShown(true);
        }
    }

    /**
     * The negative button of these pages starts the feature: skyline opens the main intent,
     * sending opens setup, and watching opens the following list.
     */
    @Override
    public void onDialogNegative(VerboseDialogFragment verboseDialogFragment) {
        if ("dialog_skyline_onboarding".equals(verboseDialogFragment.getTag())) {
            skylineSettings.setOnboardingSeen(true);
            // The boolean is true only when an activity is attached, firebase is enabled and
            // analytics collection is on.
            startActivity(IntentFactory.createMainIntent(
                    requireContext(),
                    getActivity() != null
                            && getResources().getBoolean(R.bool.firebase__enabled)
                            && AppAnalytics.getAnalyticsCollectionState(getActivity().getApplication())));
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(verboseDialogFragment.getTag())) {
            // Opens the beacon sending setup screen, hosted by this fragment.
            BuddyBeaconHelper.showBuddyBeaconSendingSetupScreen(this, null);
        } else if ("dialog_bubbybeacon_watching_knowledgepages".equals(verboseDialogFragment.getTag())) {
            BuddyBeaconHelper.showBuddyBeaconFollowingList(this, true);
        }
    }

    /**
     * Gates skyline on device support. An unsupported device gets a bottom-sheet dialog that lists
     * the missing sensors.
     */
    private void checkSkylineSupport() {
        // The check looks at the device, not at permissions.
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            // Without both camera and location permission nothing happens here;
            // onRequestPermissionsResult picks up the flow once a grant arrives.
            if (LastKnownLocations.hasCameraPermission(this) && LastKnownLocations.hasLocationPermission(this)) {
                checkSkylineLocation();
            }
        } else {
            // The message combines the missing sensors with the not-compatible description.
            showDialog(
                    AlertDialogFragment.builder()
                            .title(getString(R.string.skyline_onboarding_notcompatible_message))
                            .message(VECompatibilityCheck.getMissingSensorsMessage(
                                    requireContext(),
                                    getString(R.string.skyline_onboarding_notcompatible_description)))
                            .positiveButton(getString(R.string.close))
                            .bottomSheet(true)
                            .build(),
                    "dialog_skyline_not_compatible");
        }
    }

    /**
     * Continues only if location services are on; when they are off it returns without any
     * message.
     */
    private void checkSkylineLocation() {
        // Reads whether location is enabled before asking for a cached fix.
        boolean enabled = LastKnownLocations.isLocationEnabled(requireContext());
        if (enabled) {
            final Location location = LastKnownLocations.getLastKnownLocation(requireContext());
            // With no cached location the user gets a short geolocation error toast.
            if (location != null) {
                // Skyline only opens inside the project region; outside it, a dialog explains why.
                if (!GeoUtils.isInProjectRegion(requireContext(), LocationConverter.toApiLocation(location))) {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .message(getString(R.string.alert_not_in_project_region))
                                    .positiveButton(getString(R.string.close))
                                    .build(),
                            "dialog_skyline_outside_bounds");
                } else {
                    openSkylineView();
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Waits for the pro flag and passes each reported value to onDestinationSelected.
     */
    private void openSkylineView() {
        UserBarrier.observeProFlag(
                this, (proAccess) -> onDestinationSelected(proAccess));
    }

    /**
     * Access is granted through pro access or the destination app flag. The onboarding pages are
     * shown until they have been seen. Without access, the pages appear without the open-feature
     * action, and the wish for the feature is logged. The method returns null to satisfy the Kotlin
     * function's Unit result.
     */
    private Unit onDestinationSelected(Boolean proAccess) {
        if (proAccess || getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (skylineSettings.isOnboardingSeen()) {
                startActivity(IntentFactory.createMainIntent(
                        requireContext(),
                        getActivity() != null
                                && getResources().getBoolean(R.bool.firebase__enabled)
                                && AppAnalytics.getAnalyticsCollectionState(getActivity().getApplication())));
            } else {
                // The second page carries the open-feature action, and the tag routes its result
                // to onDialogPositive or onDialogNegative.
                AppNavigationUtils.showKnowledgePages(
                        this,
                        Arrays.asList(
                                new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SKYLINE),
                                new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SKYLINE_OFFLINE, KnowledgePageFragment.Action.OPEN_FEATURE)),
                        "dialog_skyline_onboarding");
            }
        } else {
            // These pages have no tag and no open-feature action, so no dialog callback above
            // reacts to them.
            AppNavigationUtils.showKnowledgePages(
                    this,
                    Arrays.asList(
                            new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SKYLINE),
                            new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SKYLINE_OFFLINE)));

            AppAnalytics.userTriedSkylineWithoutProMembership();
        }

        return null;
    }

    /**
     * Either a camera grant, checked with its own denial text, or a location grant continues to
     * the location check. Because of the short-circuit, the location result is only handled when
     * the camera branch fails.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check for Camera permissions
        if ((LastKnownLocations.handlePermissionResult(
                requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.skyline_no_camera_permission_description)
                && LastKnownLocations.hasCameraPermission(this))

                // Check for Location permissions
                || (LastKnownLocations.handlePermissionResult(
                requireContext(), requestCode, permissions, grantResults)
                && LastKnownLocations.hasLocationPermission(this))) {
            // Reaches the same location check that checkSkylineSupport would have reached once
            // both permissions were present.
            checkSkylineLocation();
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one breaks restoring that
     * value.
     */
    private static class StateBundle {
        static final String FULLSCREEN = "state_fullscreen";
        static final String BUTTONS_VISIBLE = "state_buttons_visible";
        static final String BOTTOM_BUTTONS_VISIBLE = "state_bottom_buttons_visible";
        static final String MOVE_TO_CONTENT_BUTTON_ENABLED = "state_move_to_content_button_enabled";
        static final String MAP_SCALE_VIEW_ENABLED = "state_map_scale_view_enabled";
        static final String OFFLINE_MODE_BUTTON_ENABLED = "state_offline_mode_button_enabled";
        static final String PADDING_START = "state_padding_start";
        static final String PADDING_TOP = "state_padding_top";
        static final String PADDING_END = "state_padding_end";
        static final String PADDING_BOTTOM = "state_padding_bottom";
        static final String ADDITIONAL_MAP_SCALE_PADDING = "state_additional_map_scale_padding";
        static final String FULLSCREEN_PADDING = "state_fullscreen_padding";
    }
}
