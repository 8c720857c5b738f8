/*
 * Immutable name and URL pair read from JSON. Jackson fills a Builder through its annotated
 * setters and then calls build(). newBuilder() copies an instance back into a Builder, so a
 * changed copy can be built without touching the original.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = MapRoyalty.Builder.class)
public class MapRoyalty {

    private final String mName;
    private final String mUrl;

    public String getName() { return mName; }
    public String getUrl() { return mUrl; }

    /**
     * Private, so instances come only from Builder.build(); a field whose setter was never called
     * stays null.
     */
    private MapRoyalty(Builder builder) {
        mName = builder.mName;
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mUrl;

        public Builder() {}

        public Builder(MapRoyalty original) {
            mName = original.mName;
            mUrl = original.mUrl;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }

        public MapRoyalty build() { return new MapRoyalty(this); }
    }
}
