/*
 * Base of the GeoJSON model: the "type" member picks which subclass Jackson builds, and each
 * subclass reports its positions through joinedCoordinates(), from which the first point, the
 * bounding box and validity are derived here. Members the subclasses do not declare are gathered
 * by the builder's any-setter, copied into the built object and written back out by the
 * any-getter, so they survive a read-modify-write. Subclass builders extend BaseBuilder and return
 * themselves through self(), so the shared set() can be chained with their own setters.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON object (RFC 7946): positions are [longitude, latitude, altitude] arrays. Members
 * without a setter of their own (such as a collection's "meta") are kept and written back out.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // Each name here must equal a Type raw value, since the "type" member written from getType()
    // is the same string read back to choose the subclass.
    @JsonSubTypes.Type(value = Point.class, name = "Point"),
    @JsonSubTypes.Type(value = LineString.class, name = "LineString"),
    @JsonSubTypes.Type(value = GeoJsonFeature.class, name = "Feature"),
    @JsonSubTypes.Type(value = GeoJsonFeatureCollection.class, name = "FeatureCollection")
})
public abstract class GeoJson implements Validatable {

    // getType() of each subclass is written with these annotated names, which is how the
    // EXISTING_PROPERTY "type" member gets into the output.
    public enum Type {
        @JsonProperty("Point") POINT("Point"),
        @JsonProperty("LineString") LINE_STRING("LineString"),
        @JsonProperty("Feature") FEATURE("Feature"),
        @JsonProperty("FeatureCollection") FEATURE_COLLECTION("FeatureCollection");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    // Null when there are no extra members; getAdditionalFields() hides that by giving an empty
    // map.
    private final Map<String, Object> mAdditionalFields;

    public abstract Type getType();

    /**
     * All positions of this object in order, features and collections joined.
     */
    public abstract List<ApiLocation> joinedCoordinates();

    // Null for a key that was not kept, as well as for any key when nothing was kept.
    public Object get(String key) { return getAdditionalFields().get(key); }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields() {
        return mAdditionalFields != null ? mAdditionalFields : Collections.<String, Object>emptyMap();
    }

    /**
     * The first position, or null when there is none.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        List<ApiLocation> coordinates = joinedCoordinates();
        // For a LineString with positions A, B, C this gives A; for a collection it is the first
        // position of the first feature that has any.
        return coordinates.isEmpty() ? null : coordinates.get(0);
    }

    @JsonIgnore
    public BoundingBox getBbox() {
        List<ApiLocation> coordinates = joinedCoordinates();
        // With no positions no box is built and null comes back, so callers must check for null.
        return coordinates.isEmpty() ? null : BoundingBox.builder().points(coordinates).build();
    }

    @Override
    public boolean isValid() { return !joinedCoordinates().isEmpty(); }

    public abstract BaseBuilder<?, ? extends GeoJson> newBuilder();

    protected GeoJson(BaseBuilder<?, ?> builder) {
        // An empty map is stored as null, so set("meta", x) followed by set("meta", null) builds
        // an object with no extra members, and the builder's map is copied so later set() calls do
        // not reach it.
        mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
            ? new HashMap<>(builder.mAdditionalFields) : null;
    }

    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends GeoJson> {

        /**
         * Package-private so the GeoJson constructor can read it; created lazily by set().
         */
        Map<String, Object> mAdditionalFields;

        protected BaseBuilder() {}

        protected BaseBuilder(GeoJson original) {
            // Copied, so adding or removing members on the new builder leaves the original
            // unchanged.
            mAdditionalFields = original.mAdditionalFields != null ? new HashMap<>(original.mAdditionalFields) : null;
        }

        /**
         * Keeps a member without a setter of its own; null removes it.
         */
        @JsonAnySetter
        public T set(String key, Object value) {
            // Made only on first use, so a builder with no extra members keeps null here.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }
            // A null value drops the key instead of storing a null, so a JSON member set to null
            // is not written back out.
            if (value == null) {
                mAdditionalFields.remove(key);
            }
            else {
                mAdditionalFields.put(key, value);
            }
            // Returns the subclass builder type, so a call such as set("meta", m).features(list)
            // still compiles.
            return self();
        }

        public abstract V build();

        protected abstract T self();
    }
}
