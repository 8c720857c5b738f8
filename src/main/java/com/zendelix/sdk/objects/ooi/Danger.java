/*
 * Groups a daytime, danger levels and a set of expositions into one immutable value that Jackson
 * reads through the nested Builder. A nested JSON object is read into DangerLevels, and the
 * "exposition" array becomes a Set of Exposition constants, so repeated entries collapse into one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Set;

@JsonDeserialize(builder = Danger.Builder.class)
public class Danger {

    private final Daytime mDaytime;
    private final DangerLevels mDangerLevels;
    /**
     * The Set instance handed to the builder is stored and returned by the getter as is, so any
     * change made through getExposition() is visible in this object.
     */
    private final Set<Exposition> mExposition;

    public Daytime getDaytime() { return mDaytime; }
    public DangerLevels getDangerLevels() { return mDangerLevels; }
    public Set<Exposition> getExposition() { return mExposition; }

    private Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mDangerLevels = builder.mDangerLevels;
        mExposition = builder.mExposition;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Daytime mDaytime;
        private DangerLevels mDangerLevels;
        private Set<Exposition> mExposition;

        public Builder() {}

        public Builder(Danger original) {
            mDaytime = original.mDaytime;
            mDangerLevels = original.mDangerLevels;
            // Passes the same Set reference on, so a copy built via newBuilder() shares the set
            // with this instance.
            mExposition = original.mExposition;
        }

        @JsonProperty("daytime") public Builder daytime(Daytime daytime) { mDaytime = daytime; return this; }
        @JsonProperty("dangerLevels") public Builder dangerLevels(DangerLevels dangerLevels) { mDangerLevels = dangerLevels; return this; }
        @JsonProperty("exposition") public Builder exposition(Set<Exposition> exposition) { mExposition = exposition; return this; }

        public Danger build() { return new Danger(this); }
    }
}
