/*
 * Queries an organization's or user's lodgings a block at a time. The fresh Builder sets
 * type=lodging, the copying Builder carries over the owner of an existing query, and build goes
 * through ContentQuery, which throws without an owner id. Jackson restores a query from its JSON
 * map through fromJson.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The lodgings of an owner.
 */
public final class LodgingsContentQuery extends ContentQuery {

    private LodgingsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static LodgingsContentQuery fromJson(Map<String, String> json) {
        // An ownerType other than user reads back as organization.
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public LodgingsContentQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, LodgingsContentQuery> {

        Builder() {
            super("lodging");
        }

        Builder(LodgingsContentQuery query) {
            super(query);
        }

        @Override
        public LodgingsContentQuery build() {
            return new LodgingsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
