package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Geometry figures and reshaping for GeoJSON objects. Lengths are in metres, summed per line, so
 * the gap between two features does not count.
 */
public class GeoJsonUtils {

    /**
     * A feature collection holding the features of the object: a collection stays as it is, a
     * feature is wrapped, a geometry becomes a feature without properties.
     */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
        if (geoJson instanceof GeoJsonFeatureCollection) {
            return (GeoJsonFeatureCollection) geoJson;
        }
        List<GeoJsonFeature> features = new ArrayList<>();
        if (geoJson instanceof GeoJsonFeature) {
            features.add((GeoJsonFeature) geoJson);
        }
        else if (geoJson != null) {
            features.add(GeoJsonFeature.builder().geometry(geoJson).build());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * One collection with the features of all objects, in order.
     */
    public static GeoJsonFeatureCollection merge(List<? extends GeoJson> geoJsons) {
        List<GeoJsonFeature> features = new ArrayList<>();
        for (GeoJson geoJson : geoJsons) {
            features.addAll(normalize(geoJson).getFeatures());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * The same features in reverse order, each with its positions reversed.
     */
    public static GeoJson reverse(GeoJsonFeatureCollection collection) {
        List<GeoJsonFeature> features = new ArrayList<>();
        for (GeoJsonFeature feature : collection.getFeatures()) {
            features.add(0, feature.newBuilder().geometry(reverseGeometry(feature.getGeometry())).build());
        }
        return collection.newBuilder().features(features).build();
    }

    private static GeoJson reverseGeometry(GeoJson geometry) {
        if (geometry instanceof LineString) {
            List<ApiLocation> coordinates = new ArrayList<>(((LineString) geometry).getCoordinates());
            Collections.reverse(coordinates);
            return ((LineString) geometry).newBuilder().coordinates(coordinates).build();
        }
        if (geometry instanceof GeoJsonFeatureCollection) {
            return reverse((GeoJsonFeatureCollection) geometry);
        }
        if (geometry instanceof GeoJsonFeature) {
            GeoJsonFeature feature = (GeoJsonFeature) geometry;
            return feature.newBuilder().geometry(reverseGeometry(feature.getGeometry())).build();
        }
        return geometry;
    }

    public static double length(GeoJson geoJson) {
        double length = 0;
        for (GeoJsonFeature feature : normalize(geoJson).getFeatures()) {
            List<ApiLocation> coordinates = feature.joinedCoordinates();
            for (int i = 1; i < coordinates.size(); i++) {
                length += coordinates.get(i - 1).distanceTo(coordinates.get(i));
            }
        }
        return length;
    }

    /**
     * Lowest altitude of all positions, or null when none has one.
     */
    public static Double minAltitude(GeoJson geoJson) {
        Double min = null;
        for (ApiLocation location : geoJson.joinedCoordinates()) {
            if (location.hasAltitude() && (min == null || location.getAltitude() < min)) {
                min = location.getAltitude();
            }
        }
        return min;
    }

    public static Double maxAltitude(GeoJson geoJson) {
        Double max = null;
        for (ApiLocation location : geoJson.joinedCoordinates()) {
            if (location.hasAltitude() && (max == null || location.getAltitude() > max)) {
                max = location.getAltitude();
            }
        }
        return max;
    }

    /**
     * The box around all positions of all objects, or null when there are none.
     */
    public static BoundingBox bbox(List<? extends GeoJson> geoJsons) {
        List<ApiLocation> all = new ArrayList<>();
        for (GeoJson geoJson : geoJsons) {
            all.addAll(geoJson.joinedCoordinates());
        }
        return all.isEmpty() ? null : BoundingBox.builder().points(all).build();
    }

    /**
     * The number stored under key in the collection's "meta" member, or null.
     */
    public static Double getMetaValueAsDouble(GeoJsonFeatureCollection collection, String key) {
        Object meta = collection != null ? collection.get("meta") : null;
        Object value = null;
        if (meta instanceof Map) {
            value = ((Map<?, ?>) meta).get(key);
        }
        else if (meta instanceof JsonNode) {
            value = ((JsonNode) meta).get(key);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof JsonNode && ((JsonNode) value).isNumber()) {
            return ((JsonNode) value).asDouble();
        }
        return null;
    }
}
