/*
 * Pages through an owner's huts. Builder() presets type=hut; organizationId or userId must be set
 * before build, because ContentQuery rejects a missing owner id. fromJson reads back the map from
 * getParameters, and newBlockQuery copies this query for the next block.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The huts of an owner.
 */
public final class HutsContentQuery extends ContentQuery {

    private HutsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static HutsContentQuery fromJson(Map<String, String> json) {
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public HutsContentQuery newBlockQuery(int count, int startIndex) {
        // The copy keeps the owner; only count and startIndex change.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, HutsContentQuery> {

        Builder() {
            super("hut");
        }

        Builder(HutsContentQuery query) {
            super(query);
        }

        @Override
        public HutsContentQuery build() {
            return new HutsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
