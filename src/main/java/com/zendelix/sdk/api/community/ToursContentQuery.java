/*
 * Pages through an owner's tours. Builder() sets type=tour; the owner comes from organizationId or
 * userId, and build throws through ContentQuery when no owner id is set. fromJson rebuilds a query
 * from its JSON map, and newBlockQuery copies it for further blocks.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The tours of an owner.
 */
public final class ToursContentQuery extends ContentQuery {

    private ToursContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static ToursContentQuery fromJson(Map<String, String> json) {
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public ToursContentQuery newBlockQuery(int count, int startIndex) {
        // The copy keeps the owner; only count and startIndex change.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, ToursContentQuery> {

        Builder() {
            super("tour");
        }

        Builder(ToursContentQuery query) {
            super(query);
        }

        @Override
        public ToursContentQuery build() {
            return new ToursContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
