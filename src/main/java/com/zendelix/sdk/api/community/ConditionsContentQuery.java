/*
 * Pages through an owner's conditions. The fresh Builder fixes type=condition, organizationId or
 * userId chooses the owner, and build runs ContentQuery's check that an owner id is set. fromJson
 * lets Jackson rebuild a query from its parameter map, and newBlockQuery keeps the concrete type
 * while paging.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The conditions of an owner.
 */
public final class ConditionsContentQuery extends ContentQuery {

    private ConditionsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static ConditionsContentQuery fromJson(Map<String, String> json) {
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public ConditionsContentQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, ConditionsContentQuery> {

        Builder() {
            // Only the fresh builder sets the type; the copying constructor does not set it
            // itself.
            super("condition");
        }

        Builder(ConditionsContentQuery query) {
            super(query);
        }

        @Override
        public ConditionsContentQuery build() {
            return new ConditionsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
