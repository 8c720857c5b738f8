/*
 * Names each GeoJSON source of the map and, for the image-type entries, creates that source and
 * its one layer on a Mapbox Style. Each constant's id string is used both as the source id and as
 * the id of the layer it creates. setupSource therefore looks up the source and the layer by that
 * id first and adds only what is missing. Layer stacking is worked out against sibling ids:
 * waypoint icons sit above their overlay, buddy beacons below the map icons layer, and plain image
 * icons above it.
 */
package com.zendelix.showcase.map.geojson;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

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

    /**
     * Used as both the GeoJSON source id and the layer id, so two constants must not share a
     * string or their sources and layers would collide in one style.
     */
    private final String mSourceId;

    GeoJsonSourceType(String sourceId) {
        mSourceId = sourceId;
    }

    public String getSourceId() {
        return mSourceId;
    }

    /**
     * Only these six types get a source and layer from setupSource; any other constant makes
     * setupSource return null.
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
     * setupSource writes the same anchors as literals rather than calling this method, so changing
     * a value here alone does not change what the map draws.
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
     * Returns a new x/y pair on each call. Waypoint icons move 6 left and 6 up, and buddy beacons
     * move 7.5 down, since positive y points down on screen. setupSource passes this only for
     * those two types.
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
     * Returns null when style is null, when style.isFullyLoaded() is false, or when the type is not an image
     * layer. Repeated calls reuse the existing source and layer. Layer properties are set only
     * when the layer is first created, so edits below do not reach a style that already holds the
     * layer.
     */
    @Nullable
    public GeoJsonSource setupSource(@Nullable Style style) {
        if (style == null || !style.isFullyLoaded() || !isImageLayer()) {
            return null;
        }
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                // The cast assumes that any source already stored under this id is a
                // GeoJsonSource. Looking it up first lets repeated calls reuse it instead of
                // adding a second source under the same id.
                GeoJsonSource geoJsonSourceWaypointIcons = (GeoJsonSource) style.getSource(mSourceId);
                if (geoJsonSourceWaypointIcons == null) {
                    geoJsonSourceWaypointIcons = new GeoJsonSource(mSourceId);
                    style.addSource(geoJsonSourceWaypointIcons);
                }

                // mainLayerId and mainLayer are declared here and reassigned in the later cases,
                // because all cases of a switch share one scope.
                String mainLayerId = mSourceId;
                SymbolLayer mainLayer = (SymbolLayer) style.getLayer(mainLayerId);
                if (mainLayer == null) {
                    // The {marker-symbol} token takes the icon image name from each feature's
                    // marker-symbol property, so those images have to be added to the style for
                    // the icons to show.
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).withProperties(
                            PropertyFactory.iconRotationAlignment("viewport"),
                            PropertyFactory.iconOffset(getIconOffset()),
                            PropertyFactory.iconImage("{marker-symbol}"),
                            PropertyFactory.iconAnchor("top-left"));
                    // Whichever of the waypoint and overlay layers is created second places itself
                    // relative to the first. The overlay therefore ends up below the main waypoint
                    // icons in whatever order the two types are set up.
                    Layer overlayLayer = style.getLayer(GEOJSON_WAYPOINT_ICONS_OVERLAY.mSourceId);
                    if (overlayLayer != null) {
                        style.addLayerAbove(symbolLayer, overlayLayer.getId());
                    } else {
                        style.addLayer(symbolLayer);
                    }
                }
                return geoJsonSourceWaypointIcons;
            case GEOJSON_WAYPOINT_ICONS_OVERLAY:
                GeoJsonSource geoJsonSourceWaypointIconsOverlay = (GeoJsonSource) style.getSource(mSourceId);
                if (geoJsonSourceWaypointIconsOverlay == null) {
                    geoJsonSourceWaypointIconsOverlay = new GeoJsonSource(mSourceId);
                    style.addSource(geoJsonSourceWaypointIconsOverlay);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.getLayer(mainLayerId);
                if (mainLayer == null) {
                    // Overlay icons are drawn at 60% opacity and stay visible even where they
                    // collide with other symbols.
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).withProperties(
                            PropertyFactory.iconOpacity(0.6f),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconImage("{marker-symbol}")
                    );
                    Layer normalLayer = style.getLayer(GEOJSON_WAYPOINT_ICONS.mSourceId);
                    if (normalLayer != null) {
                        style.addLayerBelow(symbolLayer, normalLayer.getId());
                    } else {
                        style.addLayer(symbolLayer);
                    }
                }
                return geoJsonSourceWaypointIconsOverlay;
            case GEOJSON_IMAGE_ICONS:
            case GEOJSON_TRACKING_IMAGE_ICONS:
                GeoJsonSource geoJsonSourceImageIcons = (GeoJsonSource) style.getSource(mSourceId);
                if (geoJsonSourceImageIcons == null) {
                    geoJsonSourceImageIcons = new GeoJsonSource(mSourceId);
                    style.addSource(geoJsonSourceImageIcons);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.getLayer(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).withProperties(
                            PropertyFactory.iconImage("{marker-symbol}"),
                            PropertyFactory.iconAnchor("center")
                    );
                    // Tracking image icons go on top of the current stack. Plain image icons are
                    // inserted directly above the layer with the GEOJSON_MAP_ICONS id, so that
                    // layer is expected to be in the style first.
                    if (this == GEOJSON_TRACKING_IMAGE_ICONS) {
                        style.addLayer(symbolLayer);
                    } else {
                        style.addLayerAbove(symbolLayer, GEOJSON_MAP_ICONS.mSourceId);
                    }
                }
                return geoJsonSourceImageIcons;
            case GEOJSON_OFFLINE_MAPS:
                GeoJsonSource geoJsonOfflineMaps = (GeoJsonSource) style.getSource(mSourceId);
                if (geoJsonOfflineMaps == null) {
                    geoJsonOfflineMaps = new GeoJsonSource(mSourceId);
                    style.addSource(geoJsonOfflineMaps);
                }

                mainLayerId = mSourceId;
                LineLayer offlineMapLayer = (LineLayer) style.getLayer(mainLayerId);
                if (offlineMapLayer == null) {
                    // Line color and opacity are read from each feature's color and opacity
                    // properties, so features in this source need both. Width is fixed at 3, and
                    // the layer goes on top of the current stack.
                    offlineMapLayer = new LineLayer(mainLayerId, mSourceId).withProperties(
                            PropertyFactory.lineColor(Expression.get("color")),
                            PropertyFactory.lineCap("round"),
                            PropertyFactory.lineJoin("round"),
                            PropertyFactory.lineWidth(3f),
                            PropertyFactory.lineOpacity(Expression.get("opacity"))
                    );
                    style.addLayer(offlineMapLayer);
                }
                return geoJsonOfflineMaps;
            case GEOJSON_BUDDY_BEACON_ICONS:
                GeoJsonSource geoJsonSourceBuddyIcons = (GeoJsonSource) style.getSource(mSourceId);
                if (geoJsonSourceBuddyIcons == null) {
                    geoJsonSourceBuddyIcons = new GeoJsonSource(mSourceId);
                    style.addSource(geoJsonSourceBuddyIcons);
                }

                mainLayerId = mSourceId;
                mainLayer = (SymbolLayer) style.getLayer(mainLayerId);
                if (mainLayer == null) {
                    SymbolLayer symbolLayer = new SymbolLayer(mainLayerId, mSourceId).withProperties(
                            PropertyFactory.iconRotationAlignment("viewport"),
                            PropertyFactory.iconOffset(getIconOffset()),
                            PropertyFactory.iconImage("{marker-symbol}"),
                            PropertyFactory.iconAnchor("bottom")
                    );
                    // When the map icons layer exists it is drawn over the beacons; otherwise the
                    // beacons go on top.
                    Layer normalLayer = style.getLayer(GEOJSON_MAP_ICONS.mSourceId);
                    if (normalLayer != null) {
                        style.addLayerBelow(symbolLayer, normalLayer.getId());
                    } else {
                        style.addLayer(symbolLayer);
                    }
                }
                return geoJsonSourceBuddyIcons;
            default:
                return null;
        }
    }
}
