package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData {

    private final ApiLocation mPoint;

    public ApiLocation getPoint() { return mPoint; }

    private LocationSnippetData(Builder builder) {
        mPoint = builder.mPoint;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mPoint;

        public Builder() {}

        public Builder(LocationSnippetData original) {
            mPoint = original.mPoint;
        }


        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }

        public LocationSnippetData build() { return new LocationSnippetData(this); }
    }
}
