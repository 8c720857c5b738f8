package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject {

    private final String mId;
    private final String mTitle;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }

    private PlatformDataObject(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;

        public Builder() {}

        public Builder(PlatformDataObject original) {
            mId = original.mId;
            mTitle = original.mTitle;
        }


        @JsonProperty("id")
        public Builder id(String id) { mId = id; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        public PlatformDataObject build() { return new PlatformDataObject(this); }
    }
}
