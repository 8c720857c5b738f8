/*
 * An immutable summary of a tour path: summed ascent, descent, length (metres) and duration
 * (minutes), extreme altitudes and speed, optional cut times, and any extra JSON fields. from()
 * builds one by folding over a TourPath's segments and, when an earlier summary is given, keeps
 * its cut times and extra fields. Unknown JSON properties are collected by the builder's
 * any-setter and written back out as top-level properties by the any-getter. The nullable getters
 * turn NaN or infinite values into null so that they are left out of serialised output.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary
{

    private final double mAscent;
    private final double mDescent;
    private final double mLength;
    private final double mDuration;
    private final Double mMinAltitude;
    private final Double mMaxAltitude;
    private final Double mMaxSpeed;
    private final Long mCutStartTime;
    private final Long mCutEndTime;
    /**
     * Null when no extra fields were given, because the constructor never keeps an empty map.
     */
    private final Map<String, Object> mAdditionalFields;

    public Object get(String key) {
        // Returns null for an absent key, including when no extra fields exist at all.
        return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields() {
        // Returns a new empty map when none is stored, so callers and the serialiser never see
        // null.
        return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
    }

    /**
     * @return The ascent
     */
    public double getAscent() {
        return mAscent;
    }

    /**
     * @return The descent
     */
    public double getDescent() {
        return mDescent;
    }

    /**
     * @return The length (in meters)
     */
    public double getLength() {
        return mLength;
    }

    /**
     * @return The duration (in minutes)
     */
    public double getDuration() {
        return mDuration;
    }

    /**
     * @return The minimum altitude
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMinAltitude() {
        // NaN and infinities are reported as null and, through NON_NULL, omitted from JSON. The
        // same applies to the other two nullable figures.
        return mMinAltitude == null || mMinAltitude.isNaN() || mMinAltitude.isInfinite() ? null : mMinAltitude;
    }

    /**
     * @return The maximum altitude
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxAltitude() {
        return mMaxAltitude == null || mMaxAltitude.isNaN() || mMaxAltitude.isInfinite() ? null : mMaxAltitude;
    }

    /**
     * @return The maximum speed
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxSpeed() {
        return mMaxSpeed == null || mMaxSpeed.isNaN() || mMaxSpeed.isInfinite() ? null : mMaxSpeed;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutStartTime() {
        return mCutStartTime;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutEndTime() {
        return mCutEndTime;
    }

    private TourPathSummary(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mLength = builder.mLength;
        mDuration = builder.mDuration;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mMaxSpeed = builder.mMaxSpeed;
        mCutStartTime = builder.mCutStartTime;
        mCutEndTime = builder.mCutEndTime;
        // An empty or missing map is stored as null; a non-empty one is copied so later builder
        // changes do not leak in.
        mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty() ? new HashMap<>(builder.mAdditionalFields) : null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @param tourPath The {@link TourPath} to calculate summary from
     * @param existingSummary Take non-aggregating fields from here
     * @return A new TourPathSummary
     */
    static TourPathSummary from(TourPath tourPath, TourPathSummary existingSummary) {
        double ascent = 0.0;
        double descent = 0.0;
        double length = 0.0;
        double duration = 0.0;
        Double minAltitude = null;
        Double maxAltitude = null;
        Double maxSpeed = null;

        for (Segment segment : tourPath.getSegments()) {
            double tmpDouble = segment.getAscent();
            ascent += tmpDouble;

            tmpDouble = segment.getDescent();
            descent += tmpDouble;

            tmpDouble = segment.getLength();
            length += tmpDouble;

            tmpDouble = segment.getDuration();
            duration += tmpDouble;

            Double tmpDoubleObject = segment.getMinAltitude();
            if (tmpDoubleObject != null) {
                minAltitude = minAltitude == null ? tmpDoubleObject : Math.min(tmpDoubleObject, minAltitude);
            }
            tmpDoubleObject = segment.getMaxAltitude();
            if (tmpDoubleObject != null) {
                maxAltitude = maxAltitude == null ? tmpDoubleObject : Math.max(tmpDoubleObject, maxAltitude);
            }

            tmpDoubleObject = segment.getMaxSpeed();
            if (tmpDoubleObject != null) {
                maxSpeed = maxSpeed == null ? tmpDoubleObject : Math.max(tmpDoubleObject, maxSpeed);
            }
        }

        final Builder summaryBuilder;
        // Starting from the existing summary preserves its cut times and extra fields; every
        // aggregated field below is overwritten, including extremes that become null.
        if (existingSummary != null) {
            summaryBuilder = existingSummary.newBuilder();
        }
        else {
            summaryBuilder = builder();
        }

        return summaryBuilder
            .ascent(ascent)
            .descent(descent)
            .length(length)
            .duration(duration)
            .minAltitude(minAltitude)
            .maxAltitude(maxAltitude)
            .maxSpeed(maxSpeed)
            .build();
    }

    public static final class Builder
    {

        private double mAscent;
        private double mDescent;
        private double mLength;
        private double mDuration;
        private Double mMinAltitude;
        private Double mMaxAltitude;
        private Double mMaxSpeed;
        private Long mCutStartTime;
        private Long mCutEndTime;
        /**
         * Created lazily by set(); the copy constructor and TourPathSummary copy it rather than
         * share it.
         */
        protected Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        public Builder(TourPathSummary original) {
            mAscent = original.mAscent;
            mDescent = original.mDescent;
            mLength = original.mLength;
            mDuration = original.mDuration;
            mMinAltitude = original.mMinAltitude;
            mMaxAltitude = original.mMaxAltitude;
            mMaxSpeed = original.mMaxSpeed;
            mCutStartTime = original.mCutStartTime;
            mCutEndTime = original.mCutEndTime;
            // Copies the map so that the builder and the source summary do not share it.
            mAdditionalFields = original.mAdditionalFields != null && !original.mAdditionalFields.isEmpty() ? new HashMap<>(original.mAdditionalFields) : null;
        }

        /**
         * @param ascent The ascent
         */
        @JsonProperty("ascent")
        public Builder ascent(double ascent) {
            mAscent = ascent;
            return this;
        }

        /**
         * @param descent The descent
         */
        @JsonProperty("descent")
        public Builder descent(double descent) {
            mDescent = descent;
            return this;
        }

        /**
         * @param length The length (in meters)
         */
        @JsonProperty("length")
        public Builder length(double length) {
            mLength = length;
            return this;
        }

        /**
         * @param duration The duration (in minutes)
         */
        @JsonProperty("duration")
        public Builder duration(double duration) {
            mDuration = duration;
            return this;
        }

        /**
         * @param minAltitude The minimum altitude
         */
        @JsonProperty("minAltitude")
        public Builder minAltitude(Double minAltitude) {
            mMinAltitude = minAltitude;
            return this;
        }

        /**
         * @param maxAltitude The maximum altitude
         */
        @JsonProperty("maxAltitude")
        public Builder maxAltitude(Double maxAltitude) {
            mMaxAltitude = maxAltitude;
            return this;
        }

        /**
         * @param maxSpeed The maximum speed
         */
        @JsonProperty("maxSpeed")
        public Builder maxSpeed(Double maxSpeed) {
            mMaxSpeed = maxSpeed;
            return this;
        }

        @JsonProperty("cutStartTime")
        public Builder cutStartTime(Long cutStartTime) {
            mCutStartTime = cutStartTime;
            return this;
        }

        @JsonProperty("cutEndTime")
        public Builder cutEndTime(Long cutEndTime) {
            mCutEndTime = cutEndTime;
            return this;
        }

        /**
         * Receives every JSON property without a dedicated setter. A null value removes the key
         * instead of storing null. Example: set("a", 1) then set("a", null) leaves the map empty,
         * and build() then stores no map.
         */
        @JsonAnySetter
        public Builder set(String key, Object value) {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            if (value == null) {
                mAdditionalFields.remove(key);
            }
            else {
                mAdditionalFields.put(key, value);
            }

            return this;
        }

        public TourPathSummary build() {
            return new TourPathSummary(this);
        }
    }

}
