/*
 * Holds the settings an offline map was saved with: a name and a style of type BaseMapStyle.Name.
 * Jackson reads it through Builder, and both fields may be null.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig {

    private final String mName;
    private final BaseMapStyle.Name mStyle;

    public String getName() { return mName; }
    public BaseMapStyle.Name getStyle() { return mStyle; }

    private OfflineMapConfig(Builder builder) {
        mName = builder.mName;
        mStyle = builder.mStyle;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private BaseMapStyle.Name mStyle;

        public Builder() {}

        /**
         * Copies both fields, so newBuilder can change one and keep the other.
         */
        public Builder(OfflineMapConfig original) {
            mName = original.mName;
            mStyle = original.mStyle;
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("style") public Builder style(BaseMapStyle.Name style) { mStyle = style; return this; }

        public OfflineMapConfig build() { return new OfflineMapConfig(this); }
    }
}
