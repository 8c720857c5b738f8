/*
 * Models a latitude/longitude rectangle by two ApiLocation corners and offers containment, overlap
 * and validity tests. Jackson reads it through Builder, which can take the corners directly or fit
 * them around a list of points, and can widen them by padding in metres at build(). Every test
 * compares longitudes directly, so a box that would cross the 180th meridian, with west greater
 * than east, is invalid and is not handled as wrapping.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners. JSON:
 * {"southWest": {"latitude": 47.0, "longitude": 11.0}, "northEast": {...}}.
 */
@JsonDeserialize(builder = BoundingBox.Builder.class)
public class BoundingBox implements Validatable {

    /**
     * Metres in one degree of latitude, also used as the size of one degree of longitude at the
     * equator.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    public BoundingBox(double south, double west, double north, double east) {
        // The corners have no altitude, since the two-argument ApiLocation constructor sets NaN.
        this(new ApiLocation(south, west), new ApiLocation(north, east));
    }

    private BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    public ApiLocation getSouthWest() { return mSouthWest; }

    public ApiLocation getNorthEast() { return mNorthEast; }

    @JsonIgnore
    public ApiLocation getCenter() {
        // A plain average of the corners, with NaN altitude.
        return new ApiLocation((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2,
            (mSouthWest.getLongitude() + mNorthEast.getLongitude()) / 2);
    }

    @Override
    public boolean isValid() {
        // Null corners, south above north, or west past east make the box invalid. A zero-area box
        // still passes.
        return mSouthWest != null && mNorthEast != null && mSouthWest.isValid() && mNorthEast.isValid()
            && mSouthWest.getLatitude() <= mNorthEast.getLatitude() && mSouthWest.getLongitude() <= mNorthEast.getLongitude();
    }

    /**
     * True when the box has no area, e.g. when it was built from a single point.
     */
    @JsonIgnore
    public boolean isEmptySpan() {
        // Either zero height or zero width counts, so a box lying along one meridian is empty too.
        return mSouthWest.getLatitude() == mNorthEast.getLatitude() || mSouthWest.getLongitude() == mNorthEast.getLongitude();
    }

    /**
     * {south, west, north, east}
     */
    public double[] asFlatArray() {
        return new double[] { mSouthWest.getLatitude(), mSouthWest.getLongitude(), mNorthEast.getLatitude(), mNorthEast.getLongitude() };
    }


    public boolean contains(ApiLocation location) {
        // Edges are inclusive, so points on the border count as inside.
        return location.getLatitude() >= mSouthWest.getLatitude() && location.getLatitude() <= mNorthEast.getLatitude()
            && location.getLongitude() >= mSouthWest.getLongitude() && location.getLongitude() <= mNorthEast.getLongitude();
    }

    /**
     * Builds the overlap only to test it. Boxes that just touch at an edge count as intersecting,
     * because intersect keeps zero-width overlaps.
     */
    public boolean intersects(BoundingBox other) { return intersect(other) != null; }

    /**
     * The overlap of both boxes, or null when they do not overlap.
     */
    public BoundingBox intersect(BoundingBox other) {
        double south = Math.max(mSouthWest.getLatitude(), other.mSouthWest.getLatitude());
        double west = Math.max(mSouthWest.getLongitude(), other.mSouthWest.getLongitude());
        double north = Math.min(mNorthEast.getLatitude(), other.mNorthEast.getLatitude());
        double east = Math.min(mNorthEast.getLongitude(), other.mNorthEast.getLongitude());
        // For example, boxes spanning 0..2 and 1..3 on both axes give 1..2. Boxes 0..1 and 1..2
        // give the zero-width box at 1, and boxes 0..1 and 2..3 give null.
        return south <= north && west <= east ? new BoundingBox(south, west, north, east) : null;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;
        private double mPadding;

        public Builder() {}

        public Builder(BoundingBox original) {
            mSouthWest = original.mSouthWest;
            // Padding is not copied, so a builder from newBuilder starts with none.
            mNorthEast = original.mNorthEast;
        }

        @JsonProperty("southWest")
        public Builder southWest(ApiLocation southWest) { mSouthWest = southWest; return this; }

        @JsonProperty("northEast")
        public Builder northEast(ApiLocation northEast) { mNorthEast = northEast; return this; }

        /**
         * Sets the corners to the smallest box around the points; null points are skipped.
         */
        public Builder points(List<ApiLocation> points) {
            // NaN marks that no point has been seen yet. All four bounds change together, so a set
            // south means the others are set too.
            double south = Double.NaN, west = Double.NaN, north = Double.NaN, east = Double.NaN;
            for (ApiLocation p : points) {
                if (p == null) {
                    continue;
                }
                south = Double.isNaN(south) ? p.getLatitude() : Math.min(south, p.getLatitude());
                north = Double.isNaN(north) ? p.getLatitude() : Math.max(north, p.getLatitude());
                west = Double.isNaN(west) ? p.getLongitude() : Math.min(west, p.getLongitude());
                east = Double.isNaN(east) ? p.getLongitude() : Math.max(east, p.getLongitude());
            }
            // An empty list, or one holding only nulls, leaves any earlier corners unchanged.
            if (!Double.isNaN(south)) {
                mSouthWest = new ApiLocation(south, west);
                mNorthEast = new ApiLocation(north, east);
            }
            return this;
        }

        /**
         * Widens the box on every side by the given metres when it is built.
         */
        public Builder padding(double meters) { mPadding = meters; return this; }

        public BoundingBox build() {
            if (mPadding != 0 && mSouthWest != null && mNorthEast != null) {
                // For example, 1000 m of padding at a mid latitude of 60 degrees gives dLat = 1000
                // / 111320 ≈ 0.00898. With cos 0.5, dLon ≈ 0.01797 degrees.
                double dLat = mPadding / METERS_PER_DEGREE;
                double cos = Math.cos(Math.toRadians((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2));
                // The cosine is floored at 0.01, so boxes near a pole get a bounded longitude
                // padding instead of a huge or infinite one. At that floor, one degree of
                // longitude is taken as 1113.2 m.
                double dLon = mPadding / (METERS_PER_DEGREE * Math.max(cos, 0.01));
                // The padded edges are clamped to the valid ranges. A negative padding shrinks the
                // box and can put south above north, which isValid then rejects.
                return new BoundingBox(Math.max(-90, mSouthWest.getLatitude() - dLat), Math.max(-180, mSouthWest.getLongitude() - dLon),
                    Math.min(90, mNorthEast.getLatitude() + dLat), Math.min(180, mNorthEast.getLongitude() + dLon));
            }
            // With no padding or a missing corner, the corners pass through as they are, even when
            // null.
            return new BoundingBox(mSouthWest, mNorthEast);
        }
    }
}
