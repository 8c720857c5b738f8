/*
 * Pages through an owner's pois. The no-argument Builder fixes type=poi, organizationId or userId
 * chooses the owner, and build passes ContentQuery's owner id check. fromJson is Jackson's way
 * back from the parameter map, and newBlockQuery keeps paging on this class.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The pois of an owner.
 */
public final class PoisContentQuery extends ContentQuery {

    private PoisContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static PoisContentQuery fromJson(Map<String, String> json) {
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public PoisContentQuery newBlockQuery(int count, int startIndex) {
        // Copies this query, owner included, with the new window.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, PoisContentQuery> {

        Builder() {
            super("poi");
        }

        Builder(PoisContentQuery query) {
            super(query);
        }

        @Override
        public PoisContentQuery build() {
            return new PoisContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
