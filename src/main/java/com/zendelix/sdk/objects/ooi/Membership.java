package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Membership.Builder.class)
public class Membership {

    private final String mType;

    public String getType() { return mType; }

    private Membership(Builder builder) {
        mType = builder.mType;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mType;

        public Builder() {}

        public Builder(Membership original) {
            mType = original.mType;
        }


        @JsonProperty("type")
        public Builder type(String type) { mType = type; return this; }

        public Membership build() { return new Membership(this); }
    }
}
