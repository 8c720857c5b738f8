/*
 * An immutable, JSON-bound piece of a tour: one or more alternative routes, the index of the
 * preferred ("main") one, and a Meta block of waypoint details and input settings. Jackson builds
 * instances through Segment.Builder, and Meta has its own nested builder. The derived figures
 * (ascent, descent, length, duration, altitudes, maximum speed) are read from the main route's
 * meta values when present and are otherwise computed from its geometry. reversed() and the
 * builder's copy constructor create modified copies without changing the original.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.RoutingSpeed;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.utils.AscentDescent;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@JsonDeserialize(builder = Segment.Builder.class)
public class Segment
    extends IdObject
{

    /**
     * Alternative geometries for the same stretch; the constructor stores a copy made by
     * CollectionUtils.safeCopy, not the builder's own list.
     */
    private final List<GeoJsonFeatureCollection> mRoutes;
    /**
     * May point outside mRoutes; getMain() falls back instead of failing.
     */
    private final int mMainIndex;
    /**
     * The constructor replaces a null here with an empty Meta, so after construction this is not
     * null.
     */
    private final Meta mMeta;

    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    public int getMainIndex() {
        return mMainIndex;
    }

    public Meta getMeta() {
        return mMeta;
    }

    @JsonIgnore
    public double getAscent() {
        // A stored meta value takes priority; otherwise the full coordinate list of the main route
        // is passed to AscentDescent again on each call, and element 0 of the result is the
        // ascent.
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "ascent");

        return metaValue != null
            ? metaValue
            : AscentDescent.calculateFor(getMain().joinedCoordinates())[0];
    }

    @JsonIgnore
    public double getDescent() {
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "descent");

        // Same lookup as getAscent(), but element 1 of the computed pair is the descent.
        return metaValue != null
            ? metaValue
            : AscentDescent.calculateFor(getMain().joinedCoordinates())[1];
    }

    @JsonIgnore
    public double getLength() {
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "length");

        return metaValue != null
            ? metaValue
            : GeoJsonUtils.length(getMain());
    }

    @JsonIgnore
    public double getDuration() {
        // Uses a stored duration first; otherwise it estimates one from length and routing speed.
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "duration");

        if (metaValue != null) {
            return metaValue;
        }

        // Only ROUTING segments carry a Routing object, because Meta drops it for other input
        // types, so other segments use the default speed.
        Double speed = mMeta != null && mMeta.getRouting() != null
            ? mMeta.getRouting().getSpeed()
            : null;

        if (speed == null) {
            speed = RoutingSpeed.DEFAULT.getDefault();
        }
        // A zero or negative speed returns 0 rather than dividing by zero or giving a negative
        // time.
        if (speed <= 0) {
            return 0;
        }

        // The speed is divided by 3.6, the km/h to m/s factor, and length (metres) / m/s / 60
        // gives minutes. Example: 6000 m at 18 → 5 m/s → 1200 s → 20.0.
        speed /= 3.6;
        return getLength() / speed / 60.0;
    }

    @JsonIgnore
    public Double getMinAltitude() {
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "minAltitude");

        return metaValue != null
            ? metaValue
            : GeoJsonUtils.minAltitude(getMain());
    }

    @JsonIgnore
    public Double getMaxAltitude() {
        Double metaValue = GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxAltitude");

        return metaValue != null
            ? metaValue
            : GeoJsonUtils.maxAltitude(getMain());
    }

    @JsonIgnore
    public Double getMaxSpeed() {
        // Unlike the other figures, there is no fallback computation, so this is null when the
        // main route has no "maxSpeed" meta value.
        return GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxSpeed");
    }

    /**
     * True when the segment keeps its points as drawn (any input type but ROUTING): the tour
     * planner sends only the other segments to the routing engine.
     */
    @JsonIgnore
    public boolean isRouting() {
        // mMeta is never null here because the constructor installs an empty Meta, whose input
        // type defaults to MANUAL.
        return mMeta.getInputType() != InputType.ROUTING;
    }

    @JsonIgnore
    public ApiLocation getPoint() {
        // An explicit meta point wins over the point derived from the main route.
        if (mMeta != null && mMeta.getPoint() != null) {
            return mMeta.getPoint();
        }

        GeoJsonFeatureCollection main = getMain();

        return main != null ? main.getPoint() : null;
    }

    @JsonIgnore
    public GeoJsonFeatureCollection getMain() {
        // Example: with 2 routes, an index of 1 returns routes[1]; an index of 3 or -1 falls back
        // to routes[0]; with no routes an empty collection is built, so callers get a non-null
        // result.
        if (mMainIndex >= 0 && mMainIndex < mRoutes.size()) {
            return mRoutes.get(mMainIndex);
        }

        return !mRoutes.isEmpty() ? mRoutes.get(0) : GeoJsonFeatureCollection.builder().build();
    }

    @JsonIgnore
    public GeoJsonFeatureCollection asGeoJson() {
        // Combines every alternative route, not only the main one.
        return GeoJsonUtils.merge(mRoutes);
    }

    @JsonIgnore
    public BoundingBox getBbox() {
        // Covers all routes, then grows to include the meta point if one is set.
        BoundingBox bbox = GeoJsonUtils.bbox(mRoutes);
        ApiLocation point = mMeta != null ? mMeta.getPoint() : null;

        if (point == null) {
            return bbox;
        }
        if (bbox == null) {
            // With no route geometry, the box is built from the single point alone.
            return BoundingBox.builder().points(CollectionUtils.wrap(point)).build();
        }

        // The box is rebuilt from its two corners plus the point. Example: corners (0,0)/(2,2) and
        // point (3,1) give corners (0,0)/(3,2).
        List<ApiLocation> locations = new ArrayList<>();
        locations.add(bbox.getSouthWest());
        locations.add(bbox.getNorthEast());
        locations.add(point);

        return bbox.newBuilder().points(locations).build();
    }

    @JsonIgnore
    public Segment reversed() {
        // Each route is reversed and normalised; id, mainIndex and meta come unchanged from
        // newBuilder(), so a meta point is not moved.
        List<GeoJsonFeatureCollection> reversedRoutes = new ArrayList<>(getRoutes().size());
        for (GeoJsonFeatureCollection route : getRoutes()) {
            reversedRoutes.add(GeoJsonUtils.normalize(GeoJsonUtils.reverse(route)));
        }

        return newBuilder().routes(reversedRoutes).build();
    }

    private Segment(Builder builder) {
        super(builder);
        mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
        mMainIndex = builder.mMainIndex;
        // Keeps getters and isRouting() from having to handle a missing Meta object.
        mMeta = builder.mMeta != null ? builder.mMeta : Meta.builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Descriptive and input settings for a segment: title, waypoint icon and description, an
     * IdObject, address, point, input type, routing options and a free-form JSON node.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta
    {

        private final String mTitle;
        private final WaypointIcon.Name mWaypointIcon;
        private final String mWaypointDescription;
        private final IdObject mOoi;
        private final Address mAddress;
        private final ApiLocation mPoint;
        private final InputType mInputType;
        private final Routing mRouting;
        private final ObjectNode mAdditional;

        public String getTitle() {
            return mTitle;
        }

        public WaypointIcon.Name getWaypointIcon() {
            return mWaypointIcon;
        }

        public String getWaypointDescription() {
            return mWaypointDescription;
        }

        public IdObject getOoi() {
            return mOoi;
        }

        public Address getAddress() {
            return mAddress;
        }

        public ApiLocation getPoint() {
            return mPoint;
        }

        public InputType getInputType() {
            return mInputType;
        }

        public Routing getRouting() {
            return mRouting;
        }

        public ObjectNode getAdditional() {
            return mAdditional;
        }

        private Meta(Builder builder) {
            mTitle = builder.mTitle;
            mWaypointIcon = builder.mWaypointIcon;
            mWaypointDescription = builder.mWaypointDescription;
            mOoi = builder.mOoi;
            mAddress = builder.mAddress;
            mPoint = builder.mPoint;
            // A missing input type becomes MANUAL.
            mInputType = builder.mInputType != null ? builder.mInputType : InputType.MANUAL;
            // Routing options exist only for ROUTING input; for ROUTING a missing value gets a
            // default Routing, and for any other type a supplied value is discarded.
            mRouting = mInputType == InputType.ROUTING
                ? (builder.mRouting != null ? builder.mRouting : Routing.builder().build())
                : null;
            // Deep-copied so that later changes to the caller's node do not reach this Meta.
            mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        public static final class Builder
        {

            private String mTitle;
            private IdObject mOoi;
            private WaypointIcon.Name mWaypointIcon;
            private String mWaypointDescription;
            private Address mAddress;
            private ApiLocation mPoint;
            private InputType mInputType;
            private Routing mRouting;
            private ObjectNode mAdditional;

            public Builder() {
            }

            /**
             * Copies every field of an existing Meta, deep-copying the JSON node, so edits to the
             * builder leave the source unchanged.
             */
            public Builder(Meta meta) {
                mTitle = meta.mTitle;
                mOoi = meta.mOoi;
                mWaypointIcon = meta.mWaypointIcon;
                mWaypointDescription = meta.mWaypointDescription;
                mAddress = meta.mAddress;
                mPoint = meta.mPoint;
                mInputType = meta.mInputType;
                mRouting = meta.mRouting;
                mAdditional = meta.mAdditional != null ? meta.mAdditional.deepCopy() : null;
            }

            @JsonProperty("title")
            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            @JsonProperty("waypointIcon")
            public Builder waypointIcon(WaypointIcon.Name waypointIcon) {
                mWaypointIcon = waypointIcon;
                return this;
            }

            @JsonProperty("waypointDescription")
            public Builder waypointDescription(String waypointDescription) {
                mWaypointDescription = waypointDescription;
                return this;
            }

            @JsonProperty("ooi")
            public Builder ooi(IdObject ooi) {
                mOoi = ooi;
                return this;
            }

            @JsonProperty("address")
            public Builder address(Address address) {
                mAddress = address;
                return this;
            }

            @JsonProperty("point")
            public Builder point(ApiLocation point) {
                mPoint = point;
                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType) {
                mInputType = inputType;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing routing) {
                mRouting = routing;
                return this;
            }

            @JsonProperty("additional")
            public Builder additional(ObjectNode additional) {
                mAdditional = additional;
                return this;
            }

            public Meta build() {
                return new Meta(this);
            }
        }
    }

    public static final class Builder
        extends BaseBuilder<Builder, Segment>
    {

        private List<GeoJsonFeatureCollection> mRoutes;
        private int mMainIndex;
        private Meta mMeta;

        /**
         * Each new segment gets a random UUID id; Builder(Segment) keeps the original's id via the
         * base copy constructor.
         */
        public Builder() {
            mId = UUID.randomUUID().toString();
        }

        public Builder(Segment original) {
            super(original);

            // The route list is copied, while the Meta is shared because it has no setters.
            mRoutes = CollectionUtils.safeCopy(original.mRoutes);
            mMainIndex = original.mMainIndex;
            mMeta = original.mMeta;
        }

        public Builder from(GeoJson geoJson) {
            // Normalises any GeoJson into a feature collection and then delegates to the
            // single-route overload.
            return from(GeoJsonUtils.normalize(geoJson));
        }

        public Builder from(GeoJsonFeatureCollection route) {
            // The from(...) methods replace all routes and reset the main selection to the first.
            mMainIndex = 0;
            mRoutes = CollectionUtils.wrap(route);
            return this;
        }

        public Builder from(List<GeoJsonFeatureCollection> routes) {
            mMainIndex = 0;
            mRoutes = CollectionUtils.safeCopy(routes);
            return this;
        }

        @JsonProperty("routes")
        public Builder routes(List<GeoJsonFeatureCollection> routes) {
            // The list is stored as given; copying happens in the Segment constructor.
            mRoutes = routes;
            return this;
        }

        @JsonProperty("mainIndex")
        public Builder mainIndex(int mainIndex) {
            // No range check here; selectMain() clamps, and getMain() tolerates values out of
            // range.
            mMainIndex = mainIndex;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            mMeta = meta;
            return this;
        }

        /**
         * Clamps to the current routes. Example with 3 routes: -2 → 0, 1 → 1, 5 → 2. With an empty
         * list the result is -1, which getMain() treats as out of range. Routes must be set before
         * this is called.
         */
        public Builder selectMain(int index) {
            if (index < 0) {
                mMainIndex = 0;
            }
            else if (index < mRoutes.size()) {
                mMainIndex = index;
            }
            else {
                mMainIndex = mRoutes.size() - 1;
            }

            return this;
        }

        @Override
        public Segment build() {
            return new Segment(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Names of feature property keys, shared as public constants.
     */
    public static final String FEATURE_PROPERTY_KEY_TIMES = "times";
    public static final String FEATURE_PROPERTY_KEY_META = "meta";
    public static final String FEATURE_PROPERTY_KEY_HEART_RATE = "heartrates";
    public static final String FEATURE_PROPERTY_KEY_DISTANCES = "distances";
}
