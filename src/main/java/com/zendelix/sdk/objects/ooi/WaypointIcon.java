/*
 * Describes a waypoint's icon as a Name constant plus a URL string, fixed once built. Jackson
 * fills Builder from the "name" and "url" keys and then calls build(). newBuilder starts a Builder
 * that already holds this icon's two values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WaypointIcon.Builder.class)
public class WaypointIcon {

    private final WaypointIcon.Name mName;
    private final String mUrl;

    public WaypointIcon.Name getName() { return mName; }
    public String getUrl() { return mUrl; }

    public enum Name {
        @JsonProperty("flag") FLAG,
        @JsonProperty("parking") PARKING,
        @JsonProperty("hut") HUT,
        @JsonProperty("viewpoint") VIEWPOINT
    }

    private WaypointIcon(Builder builder) {
        mName = builder.mName;
        mUrl = builder.mUrl;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private WaypointIcon.Name mName;
        private String mUrl;

        public Builder() {}

        public Builder(WaypointIcon original) {
            mName = original.mName;
            mUrl = original.mUrl;
        }

        @JsonProperty("name") public Builder name(WaypointIcon.Name name) { mName = name; return this; }
        @JsonProperty("url") public Builder url(String url) { mUrl = url; return this; }

        public WaypointIcon build() { return new WaypointIcon(this); }
    }
}
