/*
 * Records twelve independent month flags, jan through dec, read from JSON by Jackson through the
 * nested Builder. Each setter stores one flag and returns the builder, and build copies all twelve
 * into the final fields of a new Season. No method combines the flags; any span of months has to
 * be worked out by the caller from the twelve getters.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Season.Builder.class)
public class Season {

    /**
     * Every flag starts false, so months missing from the JSON count as false; for example
     * {"jan":true,"dec":true} gives isJan() and isDec() true and the other ten getters false.
     */
    private final boolean mJan;
    private final boolean mFeb;
    private final boolean mMar;
    private final boolean mApr;
    private final boolean mMay;
    private final boolean mJun;
    private final boolean mJul;
    private final boolean mAug;
    private final boolean mSep;
    private final boolean mOct;
    private final boolean mNov;
    private final boolean mDec;

    public boolean isJan() { return mJan; }
    public boolean isFeb() { return mFeb; }
    public boolean isMar() { return mMar; }
    public boolean isApr() { return mApr; }
    public boolean isMay() { return mMay; }
    public boolean isJun() { return mJun; }
    public boolean isJul() { return mJul; }
    public boolean isAug() { return mAug; }
    public boolean isSep() { return mSep; }
    public boolean isOct() { return mOct; }
    public boolean isNov() { return mNov; }
    public boolean isDec() { return mDec; }

    /**
     * A new flag must be added in these final fields, the Builder fields, this constructor, the
     * copy constructor and as a setter; any spot that is missed leaves the flag false in the copy
     * or in the built object.
     */
    private Season(Builder builder) {
        mJan = builder.mJan;
        mFeb = builder.mFeb;
        mMar = builder.mMar;
        mApr = builder.mApr;
        mMay = builder.mMay;
        mJun = builder.mJun;
        mJul = builder.mJul;
        mAug = builder.mAug;
        mSep = builder.mSep;
        mOct = builder.mOct;
        mNov = builder.mNov;
        mDec = builder.mDec;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * For example, season.newBuilder().jul(false).build() returns a Season equal to this one
     * except that isJul() reads false.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private boolean mJan;
        private boolean mFeb;
        private boolean mMar;
        private boolean mApr;
        private boolean mMay;
        private boolean mJun;
        private boolean mJul;
        private boolean mAug;
        private boolean mSep;
        private boolean mOct;
        private boolean mNov;
        private boolean mDec;

        /**
         * Jackson uses this no-argument constructor to start deserialization, leaving all twelve
         * flags false until setters run.
         */
        public Builder() {}

        public Builder(Season original) {
            mJan = original.mJan;
            mFeb = original.mFeb;
            mMar = original.mMar;
            mApr = original.mApr;
            mMay = original.mMay;
            mJun = original.mJun;
            mJul = original.mJul;
            mAug = original.mAug;
            mSep = original.mSep;
            mOct = original.mOct;
            mNov = original.mNov;
            mDec = original.mDec;
        }

        @JsonProperty("jan") public Builder jan(boolean jan) { mJan = jan; return this; }
        @JsonProperty("feb") public Builder feb(boolean feb) { mFeb = feb; return this; }
        @JsonProperty("mar") public Builder mar(boolean mar) { mMar = mar; return this; }
        @JsonProperty("apr") public Builder apr(boolean apr) { mApr = apr; return this; }
        @JsonProperty("may") public Builder may(boolean may) { mMay = may; return this; }
        @JsonProperty("jun") public Builder jun(boolean jun) { mJun = jun; return this; }
        @JsonProperty("jul") public Builder jul(boolean jul) { mJul = jul; return this; }
        @JsonProperty("aug") public Builder aug(boolean aug) { mAug = aug; return this; }
        @JsonProperty("sep") public Builder sep(boolean sep) { mSep = sep; return this; }
        @JsonProperty("oct") public Builder oct(boolean oct) { mOct = oct; return this; }
        @JsonProperty("nov") public Builder nov(boolean nov) { mNov = nov; return this; }
        @JsonProperty("dec") public Builder dec(boolean dec) { mDec = dec; return this; }

        public Season build() { return new Season(this); }
    }
}
