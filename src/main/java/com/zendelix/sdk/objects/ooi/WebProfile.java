package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

    private final String mUrl;

    public String getUrl() { return mUrl; }

    private WebProfile(Builder builder) {
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mUrl;

        public Builder() {}

        public Builder(WebProfile original) {
            mUrl = original.mUrl;
        }


        @JsonProperty("url")
        public Builder url(String url) { mUrl = url; return this; }

        public WebProfile build() { return new WebProfile(this); }
    }
}
