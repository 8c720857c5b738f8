/*
 * Immutable payload for an other-snippet that points at a spot on a segment. The spot is given by
 * the segment id, the segment's input type, a tolerance and an optional point index. Values move
 * from Builder setters, called by code or by Jackson, into the private constructor. newBuilder
 * copies every field back into a fresh Builder, so a changed copy can be built while this instance
 * stays as it is.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;

@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
public class SegmentPointSnippetData extends OtherSnippetData {

    private final String mSegmentId;
    private final InputType mSegmentInputType;
    /**
     * This field is primitive, so an unset builder or a JSON object without "tolerance" yields
     * 0.0.
     */
    private final double mTolerance;
    /**
     * The index is kept boxed on purpose: null is the state that makes exists() return false, so
     * changing it to int would break that test.
     */
    private final Integer mPointIndex;

    public String getSegmentId() { return mSegmentId; }
    public InputType getSegmentInputType() { return mSegmentInputType; }
    public double getTolerance() { return mTolerance; }
    public Integer getPointIndex() { return mPointIndex; }

    /**
     * This constant must stay SEGMENT_POINT, because with EXISTING_PROPERTY typing it is the value
     * written as "type" and read back to pick this class.
     */
    @Override
    public Type getType() { return Type.SEGMENT_POINT; }

    /**
     * True when the point is one of the segment's own points, false for a point projected onto it.
     */
    public boolean exists() { return mPointIndex != null; }

    /**
     * Private, so Builder.build() is the only way to create an instance; each field is copied once
     * here and is final afterwards.
     */
    private SegmentPointSnippetData(Builder builder) {
        super(builder);
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mTolerance = builder.mTolerance;
        mPointIndex = builder.mPointIndex;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, SegmentPointSnippetData> {

        private String mSegmentId;
        private InputType mSegmentInputType;
        private double mTolerance;
        private Integer mPointIndex;

        public Builder() {}

        /**
         * All four fields are copied, so calling build() on an untouched copy gives an instance
         * with the same values.
         */
        public Builder(SegmentPointSnippetData original) {
            super(original);
            mSegmentId = original.mSegmentId;
            mSegmentInputType = original.mSegmentInputType;
            mTolerance = original.mTolerance;
            mPointIndex = original.mPointIndex;
        }

        /**
         * Each setter returns this rather than self(), which works because Builder is final and is
         * itself the T of BaseBuilder.
         */
        @JsonProperty("segmentId") public Builder segmentId(String segmentId) { mSegmentId = segmentId; return this; }
        @JsonProperty("segmentInputType") public Builder segmentInputType(InputType segmentInputType) { mSegmentInputType = segmentInputType; return this; }
        @JsonProperty("tolerance") public Builder tolerance(double tolerance) { mTolerance = tolerance; return this; }
        /**
         * Passing null clears the index, so the built point reports exists() false.
         */
        @JsonProperty("pointIndex") public Builder pointIndex(Integer pointIndex) { mPointIndex = pointIndex; return this; }

        @Override
        public SegmentPointSnippetData build() { return new SegmentPointSnippetData(this); }

        @Override
        protected Builder self() { return this; }
    }
}
