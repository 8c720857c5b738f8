/*
 * Carries the offline-map payload of an other-type snippet: an offline map object, a local map id
 * and a list of regular-expression strings for local map sources. Only the final Builder can
 * create it, and Jackson uses that builder for JSON input. getType() returns a fixed kind instead
 * of a stored one. newBuilder() copies the current values back into a builder for modified copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.List;

@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData extends OtherSnippetData {

    private final OfflineMap mOfflineMap;
    private final String mLocalOfflineMapId;
    /**
     * Kept as plain strings; nothing in this class compiles or checks them as patterns.
     */
    private final List<String> mLocalOfflineMapSourcesRegularExpressions;

    public OfflineMap getOfflineMap() { return mOfflineMap; }
    public String getLocalOfflineMapId() { return mLocalOfflineMapId; }
    public List<String> getLocalOfflineMapSourcesRegularExpressions() { return mLocalOfflineMapSourcesRegularExpressions; }

    @Override
    public Type getType() { return Type.OFFLINE_MAP; }

    private OfflineMapSnippetData(Builder builder) {
        super(builder);
        mOfflineMap = builder.mOfflineMap;
        mLocalOfflineMapId = builder.mLocalOfflineMapId;
        // Passed through CollectionUtils.safeCopy both here and in the copying builder, while the
        // setter stores the caller's list unchanged until build().
        mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(builder.mLocalOfflineMapSourcesRegularExpressions);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, OfflineMapSnippetData> {

        private OfflineMap mOfflineMap;
        private String mLocalOfflineMapId;
        private List<String> mLocalOfflineMapSourcesRegularExpressions;

        public Builder() {}

        public Builder(OfflineMapSnippetData original) {
            super(original);
            // The OfflineMap and the id are shared by reference with the original.
            mOfflineMap = original.mOfflineMap;
            mLocalOfflineMapId = original.mLocalOfflineMapId;
            mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(original.mLocalOfflineMapSourcesRegularExpressions);
        }

        @JsonProperty("offlineMap") public Builder offlineMap(OfflineMap offlineMap) { mOfflineMap = offlineMap; return this; }
        @JsonProperty("localOfflineMapId") public Builder localOfflineMapId(String localOfflineMapId) { mLocalOfflineMapId = localOfflineMapId; return this; }
        @JsonProperty("localOfflineMapSourcesRegularExpressions") public Builder localOfflineMapSourcesRegularExpressions(List<String> localOfflineMapSourcesRegularExpressions) { mLocalOfflineMapSourcesRegularExpressions = localOfflineMapSourcesRegularExpressions; return this; }

        @Override
        public OfflineMapSnippetData build() { return new OfflineMapSnippetData(this); }

        @Override
        protected Builder self() { return this; }
    }
}
