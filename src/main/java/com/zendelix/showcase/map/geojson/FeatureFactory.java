/*
 * Turns snippets, detailed objects, segments and plain GeoJSON into lists of MapFeature, each
 * tagged with the GeoJsonSourceType it is drawn in. Markers go through marker, which skips
 * snippets without a point, sets the "id" property and names the icon's identifier as
 * "marker-symbol". Paths go through lineFeatures, which joins the GeoJSON's coordinates into one
 * line with "id", "color" and "opacity" properties. Areas go through outline, which draws a
 * bounding box as a closed ring. colorOf gives tours and tracks the tour colour and every other
 * type the marker colour. Most methods return null when there is nothing to draw; some return an
 * empty list instead.
 */
package com.zendelix.showcase.map.geojson;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the map features of objects: markers for snippets (clustered), draggable markers for
 * placed snippets, numbered waypoints, lines for paths and segments, outlines for areas.
 */
public final class FeatureFactory {

    private static final String TOUR_COLOR = "#DC2017";
    private static final String MARKER_COLOR = "#1E88E5";
    private static final String PLACED_COLOR = "#F57C00";
    private static final String WAYPOINT_COLOR = "#2E7D32";
    private static final String TEMPLATE_COLOR = "#7B1FA2";

    private FeatureFactory() {
    }

    // ---- markers

    /**
     * The marker of a snippet, clustered with the others; null without a point.
     */
    @Nullable
    public static List<MapFeature> createFeatures(@NonNull Context context, @NonNull OoiSnippet snippet) {
        // The type colour is used twice, for the icon and as the icon colour. Clustering comes
        // from the map icons source.
        MapFeature marker = marker(context, snippet, GeoJsonSourceType.GEOJSON_MAP_ICONS,
                new OoiMapIcon(null, colorOf(snippet)), colorOf(snippet), false);
        return marker != null ? Collections.singletonList(marker) : null;
    }

    /**
     * Marker and path of a detailed object.
     */
    @Nullable
    public static List<MapFeature> createFeatures(@NonNull Context context, @NonNull OoiDetailed detailed) {
        // The path is added before the marker, so a tour gives [path, marker]. Null is returned
        // only when neither can be built.
        List<MapFeature> features = new ArrayList<>();
        // geoJsonOf yields a path only for tours and tracks with valid GeoJSON; other detailed
        // types get just their marker.
        GeoJson geoJson = geoJsonOf(detailed);
        if (geoJson != null) {
            // The feature's own id is the object id plus ":line", and the "id" property holds the
            // bare object id.
            features.addAll(lineFeatures(detailed.getId(), geoJson, GeoJsonSourceType.GEOJSON, colorOf(detailed)));
        }
        List<MapFeature> marker = createSnippetFeatures(context, detailed);
        if (marker != null) {
            features.addAll(marker);
        }
        return features.isEmpty() ? null : features;
    }

    /**
     * The detailed object's path (and marker, when asked) drawn in the given source.
     */
    @Nullable
    public static List<MapFeature> createFeatures(@NonNull Context context, @NonNull OoiDetailed detailed,
            @NonNull GeoJsonSourceType sourceType, boolean withMarker) {
        List<MapFeature> features = new ArrayList<>();
        GeoJson geoJson = geoJsonOf(detailed);
        if (geoJson != null) {
            features.addAll(lineFeatures(detailed.getId(), geoJson, sourceType, colorOf(detailed)));
        }
        // Without the marker the result is the path alone, or null when there is no valid path.
        if (withMarker) {
            List<MapFeature> marker = createSnippetFeatures(context, detailed);
            if (marker != null) {
                features.addAll(marker);
            }
        }
        return features.isEmpty() ? null : features;
    }

    /**
     * The line of a planned segment; its "id" is {@link #getFeatureId(Segment)}.
     */
    @Nullable
    public static List<MapFeature> createFeatures(@NonNull Context context, @NonNull Segment segment) {
        // A missing or invalid path gives null. A valid path whose joined coordinates are empty
        // gives an empty list from lineFeatures.
        GeoJson geoJson = segment.asGeoJson();
        if (geoJson == null || !geoJson.isValid()) {
            return null;
        }
        // The "id" property is the segment key. For segment id 7 the property is "segment:7" and
        // the feature id is "segment:7:line", which lets a tap on the line be matched with
        // getFeatureId.
        return lineFeatures(getFeatureId(segment), geoJson, GeoJsonSourceType.GEOJSON_PLANNING, TOUR_COLOR);
    }

    @Nullable
    public static List<MapFeature> createSegmentFeatures(@NonNull Context context, @NonNull Segment segment) {
        // Same result as createFeatures(Context, Segment).
        return createFeatures(context, segment);
    }

    /**
     * Areas (a snippet's bounding box as outline) and other plain locations, built without a
     * context: they carry no marker image.
     */
    @Nullable
    public static List<MapFeature> createFeatures(@NonNull OoiSnippet snippet) {
        // Only an OtherSnippet with a bounding box becomes an outline: index 0 gives feature id
        // "<id>_0", drawn at opacity 0.6.
        BoundingBox bbox = snippet instanceof OtherSnippet ? ((OtherSnippet) snippet).getBbox() : null;
        if (bbox != null) {
            return Collections.singletonList(outline(snippet, bbox, GeoJsonSourceType.GEOJSON_REGIONS, MARKER_COLOR, 0.6f, 0));
        }
        // Any other snippet becomes a bare point without icon or "marker-symbol", or null when it
        // has no point.
        if (snippet.getPoint() == null) {
            return null;
        }
        // The feature id is the snippet id itself, so one snippet yields one feature in the
        // regions source.
        return Collections.singletonList(MapFeature.builder(snippet.getId(), GeoJsonSourceType.GEOJSON_REGIONS, pointOf(snippet.getPoint()))
                .property("id", snippet.getId())
                .build());
    }

    /**
     * Features that belong to no object: none.
     */
    @NonNull
    public static List<MapFeature> createFeatures(@NonNull Context context) {
        return Collections.emptyList();
    }

    /**
     * A plain GeoJSON path (e.g. the original path of a planned tour).
     */
    @NonNull
    public static List<MapFeature> createFeatures(@NonNull GeoJson geoJson) {
        // Every call uses the id "geojson", so each feature is "geojson:line" and two such paths
        // in one source share an id.
        return lineFeatures("geojson", geoJson, GeoJsonSourceType.GEOJSON, TEMPLATE_COLOR);
    }

    /**
     * A path drawn as template (the track to follow).
     */
    @NonNull
    public static List<MapFeature> createTemplate(@NonNull GeoJson geoJson) {
        // The fixed id gives the feature id "template:line"; it is drawn in the template source.
        return lineFeatures("template", geoJson, GeoJsonSourceType.GEOJSON_TEMPLATE, TEMPLATE_COLOR);
    }

    /**
     * The path of a tour in the given source.
     */
    @Nullable
    public static List<MapFeature> createTourFeatures(@NonNull Context context, @NonNull Tour tour,
            @NonNull GeoJsonSourceType sourceType) {
        GeoJson geoJson = tour.getGeoJson();
        // A missing or invalid path gives null, not an empty list.
        return geoJson != null && geoJson.isValid()
                ? lineFeatures(tour.getId(), geoJson, sourceType, TOUR_COLOR) : null;
    }

    /**
     * The clustered marker of a detailed object.
     */
    @Nullable
    public static List<MapFeature> createSnippetFeatures(@NonNull Context context, @NonNull OoiDetailed detailed) {
        // Reuses the snippet overload, so the marker lands in the clustered map icons source.
        return createFeatures(context, (OoiSnippet) detailed);
    }

    /**
     * The numbered, draggable waypoint marker of a planned tour (index 0 is "1").
     */
    @Nullable
    public static List<MapFeature> createSnippetFeatures(@NonNull Context context, int index, @NonNull OoiSnippet snippet) {
        if (snippet.getPoint() == null) {
            return null;
        }
        // The label is one-based: index 0 shows "1" and index 4 shows "5".
        String text = String.valueOf(index + 1);
        WaypointMapIcon icon = new WaypointMapIcon("waypoint", text);
        // The feature id is the snippet id; "draggable" is set, and the waypoint colour goes to
        // the icon only, with no "color" property.
        return Collections.singletonList(MapFeature.builder(snippet.getId(), GeoJsonSourceType.GEOJSON_WAYPOINT_ICONS, pointOf(snippet.getPoint()))
                .property("id", snippet.getId())
                .property("draggable", true)
                .icon(icon, icon.uniqueIdentifier(context), WAYPOINT_COLOR)
                .build());
    }

    /**
     * The outline of an area (e.g. a downloaded offline map) in the given colour and opacity.
     */
    @Nullable
    public static List<MapFeature> createMapFeatures(@NonNull OoiSnippet snippet, @NonNull String color, float opacity) {
        // Only an OtherSnippet with a bounding box is outlined; every other snippet gives null.
        // Index 0 makes the feature id "<id>_0".
        BoundingBox bbox = snippet instanceof OtherSnippet ? ((OtherSnippet) snippet).getBbox() : null;
        return bbox != null
                ? Collections.singletonList(outline(snippet, bbox, GeoJsonSourceType.GEOJSON_OFFLINE_MAPS, color, opacity, 0))
                : null;
    }

    // ---- placed (draggable) markers

    /**
     * The marker of a placed snippet (search result, picked point): drawn above the others and
     * draggable. A null icon gives the default marker.
     */
    @Nullable
    public static List<MapFeature> create(@NonNull Context context, @Nullable MapIcon icon, @NonNull OoiSnippet snippet) {
        // Null when the snippet has no point.
        MapFeature feature = createFeature(context, icon, snippet);
        return feature != null ? Collections.singletonList(feature) : null;
    }

    @Nullable
    public static MapFeature createFeature(@NonNull Context context, @Nullable MapIcon icon, @NonNull OoiSnippet snippet) {
        // A null icon falls back to an image marker in the placed colour; placed markers are
        // always draggable and go to the image icons source.
        MapIcon markerIcon = icon != null ? icon : new ImageMapIcon(null, PLACED_COLOR);
        return marker(context, snippet, GeoJsonSourceType.GEOJSON_IMAGE_ICONS, markerIcon, PLACED_COLOR, true);
    }

    /**
     * The single marker of a detailed object.
     */
    @Nullable
    public static MapFeature createFeature(@NonNull Context context, @NonNull OoiDetailed detailed) {
        // Not draggable and drawn in the single source, apart from the clustered markers.
        return marker(context, detailed, GeoJsonSourceType.GEOJSON_SINGLE, new OoiMapIcon(null, colorOf(detailed)),
                colorOf(detailed), false);
    }

    /**
     * The value of the "id" property of a segment's features.
     */
    @NonNull
    public static String getFeatureId(@NonNull Segment segment) {
        // Used as the "id" of segment lines, so callers can map a tapped feature back to its
        // segment.
        return "segment:" + segment.getId();
    }

    // ---- helpers

    @Nullable
    private static MapFeature marker(Context context, OoiSnippet snippet, GeoJsonSourceType sourceType, MapIcon icon,
            String color, boolean draggable) {
        // Snippets without a point give no marker; callers turn this into null.
        if (snippet.getPoint() == null) {
            return null;
        }
        // The feature id is the snippet id, so the same snippet in the same source always gives
        // the same id.
        MapFeature.Builder builder = MapFeature.builder(snippet.getId(), sourceType, pointOf(snippet.getPoint()))
                .property("id", snippet.getId())
                .icon(icon, icon.uniqueIdentifier(context), color);
        // "draggable" is only ever set to true; a missing key means not draggable.
        if (draggable) {
            builder.property("draggable", true);
        }
        return builder.build();
    }

    private static List<MapFeature> lineFeatures(String id, GeoJson geoJson, GeoJsonSourceType sourceType, String color) {
        // Null or empty coordinates give an empty list, never null.
        List<ApiLocation> coordinates = geoJson.joinedCoordinates();
        if (coordinates == null || coordinates.isEmpty()) {
            return Collections.emptyList();
        }
        // A single coordinate becomes a Point because a GeoJSON LineString needs two or more
        // positions.
        Geometry geometry = coordinates.size() == 1 ? pointOf(coordinates.get(0)) : lineOf(coordinates);
        // The ":line" suffix keeps the feature id apart from a marker of the same object, whose
        // feature id is the bare object id.
        return Collections.singletonList(MapFeature.builder(id + ":line", sourceType, geometry)
                .property("id", id)
                .property("color", color)
                .property("opacity", 1f)
                .build());
    }

    /**
     * The ring runs south-west, (south-west latitude, north-east longitude), north-east,
     * (north-east latitude, south-west longitude), then back to south-west. For sw (47, 10) and ne
     * (48, 11) that is (47,10), (47,11), (48,11), (48,10), (47,10): five points forming a closed
     * outline line.
     */
    private static MapFeature outline(OoiSnippet snippet, BoundingBox bbox, GeoJsonSourceType sourceType, String color,
            float opacity, int index) {
        ApiLocation sw = bbox.getSouthWest();
        ApiLocation ne = bbox.getNorthEast();
        List<ApiLocation> ring = Arrays.asList(sw, new ApiLocation(sw.getLatitude(), ne.getLongitude()), ne,
                new ApiLocation(ne.getLatitude(), sw.getLongitude()), sw);
        // The feature id is the snippet id plus "_" and the index, while the "id" property stays
        // the bare snippet id.
        return MapFeature.builder(snippet.getId() + "_" + index, sourceType, lineOf(ring))
                .property("id", snippet.getId())
                .property("color", color)
                .property("opacity", opacity)
                .build();
    }

    static Point pointOf(ApiLocation location) {
        // Point.fromLngLat takes longitude first, the reverse of the latitude/longitude order in
        // ApiLocation.
        return Point.fromLngLat(location.getLongitude(), location.getLatitude());
    }

    private static LineString lineOf(List<ApiLocation> coordinates) {
        List<Point> points = new ArrayList<>();
        for (ApiLocation location : coordinates) {
            points.add(pointOf(location));
        }
        return LineString.fromLngLats(points);
    }

    @Nullable
    private static GeoJson geoJsonOf(OoiDetailed detailed) {
        // Only tours and tracks carry a path here; a missing or invalid path gives null, so
        // callers draw no line.
        GeoJson geoJson = detailed instanceof Tour ? ((Tour) detailed).getGeoJson()
                : detailed instanceof Track ? ((Track) detailed).getGeoJson() : null;
        return geoJson != null && geoJson.isValid() ? geoJson : null;
    }

    private static String colorOf(OoiSnippet snippet) {
        // Tours and tracks share the tour colour for both markers and lines; every other type gets
        // the marker colour.
        return snippet.getType() == OoiType.TOUR || snippet.getType() == OoiType.TRACK ? TOUR_COLOR : MARKER_COLOR;
    }
}
