package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Danger.Builder.class)
public class Danger {

    private final Daytime mDaytime;
    private final DangerLevels mDangerLevels;

    public Daytime getDaytime() { return mDaytime; }
    public DangerLevels getDangerLevels() { return mDangerLevels; }

    private Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mDangerLevels = builder.mDangerLevels;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Daytime mDaytime;
        private DangerLevels mDangerLevels;

        public Builder() {}

        public Builder(Danger original) {
            mDaytime = original.mDaytime;
            mDangerLevels = original.mDangerLevels;
        }


        @JsonProperty("daytime")
        public Builder daytime(Daytime daytime) { mDaytime = daytime; return this; }

        @JsonProperty("dangerLevels")
        public Builder dangerLevels(DangerLevels dangerLevels) { mDangerLevels = dangerLevels; return this; }

        public Danger build() { return new Danger(this); }
    }
}
