/*
 * Queries an owner's baskets block by block. Builder() fixes type=basket, the copying constructor
 * carries over another basket query, and build passes through ContentQuery's check that an owner
 * id is present. Jackson rebuilds a query from its parameter map through fromJson.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The baskets of an owner.
 */
public final class BasketsContentQuery extends ContentQuery {

    private BasketsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static BasketsContentQuery fromJson(Map<String, String> json) {
        // Entries other than ownerType and ownerId become GET parameters, so the map's own type
        // entry is set again.
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public BasketsContentQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, BasketsContentQuery> {

        Builder() {
            super("basket");
        }

        Builder(BasketsContentQuery query) {
            super(query);
        }

        @Override
        public BasketsContentQuery build() {
            return new BasketsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
