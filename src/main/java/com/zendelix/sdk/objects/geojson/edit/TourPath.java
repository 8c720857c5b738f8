/*
 * Holds a path made of ordered segments plus a meta block, and derives views from those segments:
 * the first point, an enclosing box and one merged GeoJSON collection. Instances are made only
 * through Builder, and Jackson also uses Builder when reading JSON, so parsed paths go through the
 * same constructor. That constructor copies the segment list and fills in an empty Meta when none
 * is given. It then rebuilds the meta with a summary that TourPathSummary computes from the
 * finished path and the prior summary. Edits go through newBuilder, the list operations on Builder
 * and another build.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The editable path of a tour or track: its segments in order plus path-wide meta. The meta's
 * summary is recomputed from the segments on every build.
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath {

    private final List<Segment> mSegments;
    private final Meta mMeta;
    private final TourPath mOriginal;

    public List<Segment> getSegments() { return mSegments; }

    public Meta getMeta() { return mMeta; }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TourPath getOriginal() { return mOriginal; }

    @JsonIgnore
    public boolean isEmpty() { return mSegments.isEmpty(); }

    /**
     * The first segment's point, or null for an empty path.
     */
    @JsonIgnore
    public ApiLocation getPoint() { return mSegments.isEmpty() ? null : mSegments.get(0).getPoint(); }

    /**
     * The box around all segments, or null without positions.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        // Each segment whose box has a south-west corner adds both of its corners, so two such
        // segments give four points for the box builder. A segment whose box is null or lacks a
        // south-west corner adds nothing.
        List<ApiLocation> corners = new ArrayList<>();
        for (Segment segment : mSegments) {
            BoundingBox bbox = segment.getBbox();
            if (bbox != null && bbox.getSouthWest() != null) {
                corners.add(bbox.getSouthWest());
                corners.add(bbox.getNorthEast());
            }
        }
        // If no corner was collected, including for an empty path, the result is null rather than
        // an empty box.
        return corners.isEmpty() ? null : BoundingBox.builder().points(corners).build();
    }

    /**
     * The main routes of all segments joined into one collection.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        List<GeoJsonFeatureCollection> mains = new ArrayList<>();
        for (Segment segment : mSegments) {
            mains.add(segment.getMain());
        }
        return GeoJsonUtils.merge(mains);
    }

    private TourPath(Builder builder) {
        // The builder's list is copied, so later edits through that builder do not change this
        // path's segments.
        mSegments = builder.mSegments != null ? new ArrayList<>(builder.mSegments) : new ArrayList<Segment>();
        mOriginal = builder.mOriginal;
        // A missing meta becomes an empty one, so the summary step below always has a Meta to
        // extend.
        Meta meta = builder.mMeta != null ? builder.mMeta : Meta.builder().build();
        // this is passed to TourPathSummary.from after mSegments and mOriginal are set but before
        // mMeta is, so getMeta returns null during that call; keep the assignments above this
        // line. Input type and routing carry over from the given meta, and only the summary is
        // replaced.
        mMeta = meta.newBuilder().summary(TourPathSummary.from(this, meta.getSummary())).build();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private List<Segment> mSegments = new ArrayList<>();
        private Meta mMeta;
        private TourPath mOriginal;

        public Builder() {}

        public Builder(TourPath original) {
            // Copies the list so that edits on this builder leave the source path untouched; the
            // meta keeps its computed summary, which the next build passes on as the prior
            // summary.
            mSegments = new ArrayList<>(original.mSegments);
            mMeta = original.mMeta;
            // Takes the source's own original, not the source itself, so the link stays the same
            // across repeated rebuilds.
            mOriginal = original.mOriginal;
        }

        @JsonProperty("segments")
        public Builder segments(List<Segment> segments) {
            // Null is treated as no segments, and a given list is copied so that the caller can
            // keep changing it.
            mSegments = segments != null ? new ArrayList<>(segments) : new ArrayList<Segment>();
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) { mMeta = meta; return this; }

        @JsonProperty("original")
        public Builder original(TourPath original) { mOriginal = original; return this; }

        public Builder add(Segment segment) { mSegments.add(segment); return this; }

        /**
         * The index forms follow ArrayList rules: add accepts 0 to size, while replace and remove
         * accept 0 to size minus 1; any other index throws IndexOutOfBoundsException.
         */
        public Builder add(int index, Segment segment) { mSegments.add(index, segment); return this; }

        public Builder addAll(List<Segment> segments) { mSegments.addAll(segments); return this; }

        public Builder replace(int index, Segment segment) { mSegments.set(index, segment); return this; }

        public Builder remove(int index) { mSegments.remove(index); return this; }

        public TourPath build() { return new TourPath(this); }
    }

    /**
     * Path-wide settings: how the path was made, its routing and the summed figures.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {

        private final InputType mInputType;
        private final Routing mRouting;
        private final TourPathSummary mSummary;

        @JsonInclude(JsonInclude.Include.NON_NULL)
        public InputType getInputType() { return mInputType; }

        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Routing getRouting() { return mRouting; }

        /**
         * Unlike the other two getters, the summary is written to JSON even when it is null.
         */
        public TourPathSummary getSummary() { return mSummary; }

        private Meta(Builder builder) {
            mInputType = builder.mInputType;
            mRouting = builder.mRouting;
            mSummary = builder.mSummary;
        }

        public static Builder builder() { return new Builder(); }

        public Builder newBuilder() { return new Builder(this); }

        public static final class Builder {

            private InputType mInputType;
            private Routing mRouting;
            private TourPathSummary mSummary;

            public Builder() {}

            public Builder(Meta original) {
                mInputType = original.mInputType;
                mRouting = original.mRouting;
                mSummary = original.mSummary;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType) { mInputType = inputType; return this; }

            @JsonProperty("routing")
            public Builder routing(Routing routing) { mRouting = routing; return this; }

            @JsonProperty("summary")
            public Builder summary(TourPathSummary summary) { mSummary = summary; return this; }

            public Meta build() { return new Meta(this); }
        }
    }
}
