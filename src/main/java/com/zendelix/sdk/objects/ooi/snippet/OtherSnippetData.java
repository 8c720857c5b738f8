package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = OtherSnippetData.Builder.class)
public class OtherSnippetData {

    private final OtherSnippetData.Type mType;

    public OtherSnippetData.Type getType() { return mType; }

    public enum Type {
        @JsonProperty("location") LOCATION,
        @JsonProperty("segmentPoint") SEGMENT_POINT,
        @JsonProperty("buddyBeacon") BUDDY_BEACON,
        @JsonProperty("offlineMap") OFFLINE_MAP
    }

    private OtherSnippetData(Builder builder) {
        mType = builder.mType;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private OtherSnippetData.Type mType;

        public Builder() {}

        public Builder(OtherSnippetData original) {
            mType = original.mType;
        }


        @JsonProperty("type")
        public Builder type(OtherSnippetData.Type type) { mType = type; return this; }

        public OtherSnippetData build() { return new OtherSnippetData(this); }
    }
}
