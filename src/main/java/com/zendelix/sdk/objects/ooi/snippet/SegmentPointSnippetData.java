package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
public class SegmentPointSnippetData {

    private final String mSegmentId;

    public String getSegmentId() { return mSegmentId; }

    private SegmentPointSnippetData(Builder builder) {
        mSegmentId = builder.mSegmentId;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mSegmentId;

        public Builder() {}

        public Builder(SegmentPointSnippetData original) {
            mSegmentId = original.mSegmentId;
        }


        @JsonProperty("segmentId")
        public Builder segmentId(String segmentId) { mSegmentId = segmentId; return this; }

        public SegmentPointSnippetData build() { return new SegmentPointSnippetData(this); }
    }
}
