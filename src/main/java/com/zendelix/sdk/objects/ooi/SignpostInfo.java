/*
 * Combines a Pole with a PlatformDataObject for reachability type, both read from JSON by Jackson
 * through the nested Builder. The nested pole object in the JSON is itself built through Pole's
 * own Builder before it is passed to pole(...).
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

@JsonDeserialize(builder = SignpostInfo.Builder.class)
public class SignpostInfo {

    /**
     * Null when the JSON has no pole key; callers must check before reading its measures.
     */
    private final Pole mPole;
    private final PlatformDataObject mReachabilityType;

    public Pole getPole() { return mPole; }
    public PlatformDataObject getReachabilityType() { return mReachabilityType; }

    private SignpostInfo(Builder builder) {
        mPole = builder.mPole;
        mReachabilityType = builder.mReachabilityType;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The new builder gets the same Pole and reachability references as this object.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Pole mPole;
        private PlatformDataObject mReachabilityType;

        public Builder() {}

        public Builder(SignpostInfo original) {
            mPole = original.mPole;
            mReachabilityType = original.mReachabilityType;
        }

        @JsonProperty("pole") public Builder pole(Pole pole) { mPole = pole; return this; }
        @JsonProperty("reachabilityType") public Builder reachabilityType(PlatformDataObject reachabilityType) { mReachabilityType = reachabilityType; return this; }

        public SignpostInfo build() { return new SignpostInfo(this); }
    }
}
