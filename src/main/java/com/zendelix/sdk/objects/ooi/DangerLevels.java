package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels {

    private final int mTop;
    private final int mBottom;

    public int getTop() { return mTop; }
    public int getBottom() { return mBottom; }

    private DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private int mTop;
        private int mBottom;

        public Builder() {}

        public Builder(DangerLevels original) {
            mTop = original.mTop;
            mBottom = original.mBottom;
        }


        @JsonProperty("top")
        public Builder top(int top) { mTop = top; return this; }

        @JsonProperty("bottom")
        public Builder bottom(int bottom) { mBottom = bottom; return this; }

        public DangerLevels build() { return new DangerLevels(this); }
    }
}
