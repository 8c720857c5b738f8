/*
 * Describes a pole by three PlatformDataObject references and two integer measures, diameter and
 * length, filled from JSON by Jackson through the nested Builder. Each builder setter stores one
 * value and returns the builder for chaining; build passes the builder to the private constructor,
 * which copies every value into final fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

@JsonDeserialize(builder = Pole.Builder.class)
public class Pole {

    /**
     * Left null when the matching JSON key is missing; the getters then return null.
     */
    private final PlatformDataObject mPoleType;
    private final PlatformDataObject mMountingType;
    private final PlatformDataObject mFootingType;
    /**
     * The two ints carry no unit or range check here; a missing JSON key leaves them at 0, so an
     * absent measure and an explicit 0 look the same.
     */
    private final int mDiameter;
    private final int mLength;

    public PlatformDataObject getPoleType() { return mPoleType; }
    public PlatformDataObject getMountingType() { return mMountingType; }
    public PlatformDataObject getFootingType() { return mFootingType; }
    public int getDiameter() { return mDiameter; }
    public int getLength() { return mLength; }

    private Pole(Builder builder) {
        mPoleType = builder.mPoleType;
        mMountingType = builder.mMountingType;
        mFootingType = builder.mFootingType;
        mDiameter = builder.mDiameter;
        mLength = builder.mLength;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The new builder receives the same three PlatformDataObject references as this pole; only the
     * references are assigned.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private PlatformDataObject mPoleType;
        private PlatformDataObject mMountingType;
        private PlatformDataObject mFootingType;
        private int mDiameter;
        private int mLength;

        public Builder() {}

        public Builder(Pole original) {
            mPoleType = original.mPoleType;
            mMountingType = original.mMountingType;
            mFootingType = original.mFootingType;
            mDiameter = original.mDiameter;
            mLength = original.mLength;
        }

        @JsonProperty("poleType") public Builder poleType(PlatformDataObject poleType) { mPoleType = poleType; return this; }
        @JsonProperty("mountingType") public Builder mountingType(PlatformDataObject mountingType) { mMountingType = mountingType; return this; }
        @JsonProperty("footingType") public Builder footingType(PlatformDataObject footingType) { mFootingType = footingType; return this; }
        @JsonProperty("diameter") public Builder diameter(int diameter) { mDiameter = diameter; return this; }
        @JsonProperty("length") public Builder length(int length) { mLength = length; return this; }

        public Pole build() { return new Pole(this); }
    }
}
