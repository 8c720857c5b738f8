package com.zendelix.showcase.map.geojson;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.ac;
import com.mapbox.mapboxsdk.style.a.a_2;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.c_2;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * Each constant's source id is also the id of the one layer setupSource creates for it. Looking up
 * a sibling's layer by its mSourceId depends on that pairing.
 */
public enum GeoJsonSourceType {

    GEOJSON("geojson"),

    GEOJSON_PLANNING("geojson-planning"),

    GEOJSON_TRACKING("geojson-tracking"),

    GEOJSON_TEMPLATE("geojson-template"),

    GEOJSON_MY_MAP("geojson-mymap"),

    GEOJSON_SINGLE("geojson-single"),

    GEOJSON_MAP_ICONS("geojson-map-icons"),

    GEOJSON_REGIONS("geojson-regions"),

    GEOJSON_POLYGONS("geojson-polygons"),

    GEOJSON_OVERLAY_POLYGONS("geojson-overlay-polygons"),

    GEOJSON_WAYPOINT_ICONS("geojson-waypoint-icons"),

    GEOJSON_WAYPOINT_ICONS_OVERLAY("geojson-waypoint-icons-overlay"),

    GEOJSON_IMAGE_ICONS("geojson-image-icons"),

    GEOJSON_TRACKING_IMAGE_ICONS("geojson-tracking-image-icons"),

    GEOJSON_BUDDY_BEACON_ICONS("geojson-buddy-beacon-icons"),

    GEOJSON_OFFLINE_MAPS("geojson-offline-maps");

    private final String mSourceId;

    GeoJsonSourceType(String sourceId) {
        mSourceId = sourceId;
    }

    public String getSourceId() {
        return mSourceId;
    }

    /**
     * These are exactly the six types setupSource builds. Every other type makes setupSource
     * return null.
     */
    public boolean isImageLayer() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
            case GEOJSON_WAYPOINT_ICONS_OVERLAY:
            case GEOJSON_IMAGE_ICONS:
            case GEOJSON_TRACKING_IMAGE_ICONS:
            case GEOJSON_BUDDY_BEACON_ICONS:
            case GEOJSON_OFFLINE_MAPS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns null for every type except these two. The waypoint value must stay equal to the
     * anchor literal set in setupSource.
     */
    public String getIconAnchor() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                return "top-left";
            case GEOJSON_BUDDY_BEACON_ICONS:
                return "bottom";
            default:
                return null;
        }
    }

    /**
     * Returns a new array on each call. Returns null for the same types as getIconAnchor.
     */
    public Float[] getIconOffset() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                return new Float[]{-6.0f, -6.0f};
            case GEOJSON_BUDDY_BEACON_ICONS:
                return new Float[]{0.0f, 7.5f};
            default:
                return null;
        }
    }

    /**
     * Returns null when style is null, when style.e() is false, or when the type is not an image
     * layer. Repeated calls reuse the existing source and layer. Layer properties are set only
     * when the layer is first created, so edits below do not reach a style that already holds the
     * layer.
     */
    @Nullable
    public GeoJsonSource setupSource(@Nullable ac style) {
        if (style == null || !style.e() || !isImageLayer()) {
            return null;
        }
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                GeoJsonSource geoJsonSourceWaypointIcons = (GeoJsonSource) style.a(mSourceId);
                if (geoJsonSourceWaypointIcons == null) {
                    geoJsonSourceWaypointIcons = new GeoJsonSource(mSourceId);
                    style.a(geoJsonSourceWaypointIcons);
                }

                String mainLayerId = mSourceId;
                // Throws ClassCastException if a layer with this id exists but is not a
                // SymbolLayer. The same holds for each cast below.
                SymbolLayer mainLayer = (SymbolLayer) style.c(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).a(
                            c_2.b("viewport"),
                            c_2.a(getIconOffset()),
                            c_2.g("{marker-symbol}"),
                            c_2.h("top-left"));
                    // The waypoint and overlay layers are each placed against the other only when
                    // the other already exists. Otherwise the layer is added with no reference.
                    Layer overlayLayer = style.b(GEOJSON_WAYPOINT_ICONS_OVERLAY.mSourceId);
                    if (overlayLayer != null) {
                        style.a(symbolLayer, overlayLayer.b());
                    } else {
                        style.a(symbolLayer);
                    }
                }
                return geoJsonSourceWaypointIcons;
            case GEOJSON_WAYPOINT_ICONS_OVERLAY:
                GeoJsonSource geoJsonSourceWaypointIconsOverlay = (GeoJsonSource) style.a(mSourceId);
                if (geoJsonSourceWaypointIconsOverlay == null) {
                    geoJsonSourceWaypointIconsOverlay = new GeoJsonSource(mSourceId);
                    style.a(geoJsonSourceWaypointIconsOverlay);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.c(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).a(
                            c_2.b(0.6f),
                            c_2.b(true),
                            c_2.g("{marker-symbol}")
                    );
                    Layer normalLayer = style.b(GEOJSON_WAYPOINT_ICONS.mSourceId);
                    if (normalLayer != null) {
                        style.b(symbolLayer, normalLayer.b());
                    } else {
                        style.a(symbolLayer);
                    }
                }
                return geoJsonSourceWaypointIconsOverlay;
            case GEOJSON_IMAGE_ICONS:
            case GEOJSON_TRACKING_IMAGE_ICONS:
                GeoJsonSource geoJsonSourceImageIcons = (GeoJsonSource) style.a(mSourceId);
                if (geoJsonSourceImageIcons == null) {
                    geoJsonSourceImageIcons = new GeoJsonSource(mSourceId);
                    style.a(geoJsonSourceImageIcons);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.c(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).a(
                            c_2.g("{marker-symbol}"),
                            c_2.h("center")
                    );
                    // Plain image icons are placed against the GEOJSON_MAP_ICONS layer id, passed
                    // as a string without first checking that the layer exists. Tracking image
                    // icons get no reference.
                    if (this == GEOJSON_TRACKING_IMAGE_ICONS) {
                        style.a(symbolLayer);
                    } else {
                        style.a(symbolLayer, GEOJSON_MAP_ICONS.mSourceId);
                    }
                }
                return geoJsonSourceImageIcons;
            case GEOJSON_OFFLINE_MAPS:
                GeoJsonSource geoJsonOfflineMaps = (GeoJsonSource) style.a(mSourceId);
                if (geoJsonOfflineMaps == null) {
                    geoJsonOfflineMaps = new GeoJsonSource(mSourceId);
                    style.a(geoJsonOfflineMaps);
                }

                mainLayerId = mSourceId;
                // This must be a LineLayer; any other layer under this id throws
                // ClassCastException.
                LineLayer offlineMapLayer = (LineLayer) style.c(mainLayerId);
                if (offlineMapLayer == null) {
                    offlineMapLayer = new LineLayer(mainLayerId, mSourceId).a(
                            c_2.b(a_2.b("color")),
                            c_2.d("round"),
                            c_2.e("round"),
                            c_2.a(3f),
                            c_2.a(a_2.b("opacity"))
                    );
                    style.a(offlineMapLayer);
                }
                return geoJsonOfflineMaps;
            case GEOJSON_BUDDY_BEACON_ICONS:
                GeoJsonSource geoJsonSourceBuddyIcons = (GeoJsonSource) style.a(mSourceId);
                if (geoJsonSourceBuddyIcons == null) {
                    geoJsonSourceBuddyIcons = new GeoJsonSource(mSourceId);
                    style.a(geoJsonSourceBuddyIcons);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.c(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).a(
                            c_2.b("viewport"),
                            c_2.a(getIconOffset()),
                            c_2.g("{marker-symbol}"),
                            c_2.h("bottom")
                    );
                    // This is placed against the map-icons layer only if that layer is already
                    // present.
                    Layer normalLayer = style.b(GEOJSON_MAP_ICONS.mSourceId);
                    if (normalLayer != null) {
                        style.b(symbolLayer, normalLayer.b());
                    } else {
                        style.a(symbolLayer);
                    }
                }
                return geoJsonSourceBuddyIcons;
            default:
                return null;
        }
    }
}
