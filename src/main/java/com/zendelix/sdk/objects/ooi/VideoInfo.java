/*
 * Holds one youtubeId string, set by Jackson through the nested Builder and fixed by build.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = VideoInfo.Builder.class)
public class VideoInfo {

    /**
     * Kept as the raw id string; no address is built from it here, so callers assemble any link
     * themselves.
     */
    private final String mYoutubeId;

    public String getYoutubeId() { return mYoutubeId; }

    private VideoInfo(Builder builder) {
        mYoutubeId = builder.mYoutubeId;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Returns a builder preloaded with the id.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mYoutubeId;

        public Builder() {}

        public Builder(VideoInfo original) {
            mYoutubeId = original.mYoutubeId;
        }

        @JsonProperty("youtubeId") public Builder youtubeId(String youtubeId) { mYoutubeId = youtubeId; return this; }

        public VideoInfo build() { return new VideoInfo(this); }
    }
}
