/*
 * One map feature built through Builder: an id unique within its source, the source type, a
 * geometry, JSON properties and an optional icon with its colour. newBuilder copies an existing
 * feature with deep-copied properties, so changes to the copy leave the original alone, and
 * toFeature hands Mapbox a deep copy as well. equals and hashCode compare id, source type,
 * geometry and properties but not the icon, so two features naming the same "marker-symbol" with
 * different icon objects count as equal.
 */
package com.zendelix.showcase.map.geojson;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

import java.util.Objects;

/**
 * One GeoJSON feature of a map layer: its unique id, the source it is drawn in, its geometry and
 * its properties ("id" is the id of the object it shows, "marker-symbol" the image of a marker).
 * An icon, when present, is the image that the "marker-symbol" names.
 */
public class MapFeature {

    private final String id;
    private final GeoJsonSourceType sourceType;
    private final Geometry geometry;
    private final JsonObject properties;
    @Nullable
    private final MapIcon icon;
    @Nullable
    private final String iconColor;

    private MapFeature(Builder builder) {
        id = builder.id;
        sourceType = builder.sourceType;
        geometry = builder.geometry;
        // The builder's JsonObject is taken over as it is, not copied.
        properties = builder.properties;
        icon = builder.icon;
        iconColor = builder.iconColor;
    }

    public String getId() {
        return id;
    }

    public GeoJsonSourceType getSourceType() {
        return sourceType;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    @Nullable
    public MapIcon getIcon() {
        return icon;
    }

    @Nullable
    public String getIconColor() {
        return iconColor;
    }

    @Nullable
    public String getMarkerSymbol() {
        // Null when the feature was built without an icon identifier.
        return properties.has("marker-symbol") ? properties.get("marker-symbol").getAsString() : null;
    }

    @NonNull
    public Feature toFeature() {
        // The Mapbox feature gets its own copy of the properties, and its id is this feature's id,
        // not the "id" property.
        return Feature.fromGeometry(geometry, properties.deepCopy(), id);
    }

    /**
     * Starts a builder from this feature's values, so a variant can be made without changing this
     * one.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Package-private: features are created only by the factories of this package.
     */
    static Builder builder(String id, GeoJsonSourceType sourceType, Geometry geometry) {
        return new Builder(id, sourceType, geometry);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapFeature)) {
            return false;
        }
        MapFeature that = (MapFeature) o;
        // Icon and icon colour are left out on purpose; the "marker-symbol" property already tells
        // markers apart.
        return Objects.equals(id, that.id) && sourceType == that.sourceType
                && Objects.equals(geometry, that.geometry) && Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sourceType, geometry, properties);
    }

    public static class Builder {
        private String id;
        private final GeoJsonSourceType sourceType;
        private final Geometry geometry;
        private final JsonObject properties;
        private MapIcon icon;
        private String iconColor;

        Builder(String id, GeoJsonSourceType sourceType, Geometry geometry) {
            this.id = id;
            this.sourceType = sourceType;
            this.geometry = geometry;
            this.properties = new JsonObject();
        }

        /**
         * The properties are deep-copied, so adding a property to the builder leaves the source
         * feature unchanged.
         */
        Builder(MapFeature feature) {
            id = feature.id;
            sourceType = feature.sourceType;
            geometry = feature.geometry;
            properties = feature.properties.deepCopy();
            icon = feature.icon;
            iconColor = feature.iconColor;
        }

        /**
         * The feature's own unique id; the "id" property (the object's id) stays.
         */
        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * A null value is skipped, so the key is missing instead of holding JSON null.
         */
        Builder property(String key, @Nullable String value) {
            if (value != null) {
                properties.addProperty(key, value);
            }
            return this;
        }

        Builder property(String key, Number value) {
            properties.addProperty(key, value);
            return this;
        }

        Builder property(String key, boolean value) {
            properties.addProperty(key, value);
            return this;
        }

        /**
         * Goes through the string property, so a null identifier sets the icon but no
         * "marker-symbol".
         */
        Builder icon(MapIcon icon, String identifier, @Nullable String color) {
            this.icon = icon;
            this.iconColor = color;
            return property("marker-symbol", identifier);
        }

        public MapFeature build() {
            return new MapFeature(this);
        }
    }
}
