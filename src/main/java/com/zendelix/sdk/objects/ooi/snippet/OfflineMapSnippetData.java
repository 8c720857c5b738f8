package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;

@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData {

    private final OfflineMap mOfflineMap;

    public OfflineMap getOfflineMap() { return mOfflineMap; }

    private OfflineMapSnippetData(Builder builder) {
        mOfflineMap = builder.mOfflineMap;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private OfflineMap mOfflineMap;

        public Builder() {}

        public Builder(OfflineMapSnippetData original) {
            mOfflineMap = original.mOfflineMap;
        }


        @JsonProperty("offlineMap")
        public Builder offlineMap(OfflineMap offlineMap) { mOfflineMap = offlineMap; return this; }

        public OfflineMapSnippetData build() { return new OfflineMapSnippetData(this); }
    }
}
