package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = BaseMapOverlay.Builder.class)
public class BaseMapOverlay {

    private final BaseMapOverlay.Name mName;
    private final String mTitle;
    private final String mProFeature;
    private final PayFeature mPayFeature;

    public BaseMapOverlay.Name getName() { return mName; }
    public String getTitle() { return mTitle; }
    public String getProFeature() { return mProFeature; }
    public PayFeature getPayFeature() { return mPayFeature; }

    public enum Name {
        @JsonProperty("buddyBeacon") BUDDY_BEACON,
        @JsonProperty("hillShading") HILL_SHADING,
        @JsonProperty("slopes") SLOPES;

        public final String mRawValue = name();
    }

    private BaseMapOverlay(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mProFeature = builder.mProFeature;
        mPayFeature = builder.mPayFeature;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private BaseMapOverlay.Name mName;
        private String mTitle;
        private String mProFeature;
        private PayFeature mPayFeature;

        public Builder() {}

        public Builder(BaseMapOverlay original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mProFeature = original.mProFeature;
            mPayFeature = original.mPayFeature;
        }


        @JsonProperty("name")
        public Builder name(BaseMapOverlay.Name name) { mName = name; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("proFeature")
        public Builder proFeature(String proFeature) { mProFeature = proFeature; return this; }

        @JsonProperty("payFeature")
        public Builder payFeature(PayFeature payFeature) { mPayFeature = payFeature; return this; }

        public BaseMapOverlay build() { return new BaseMapOverlay(this); }
    }
}
