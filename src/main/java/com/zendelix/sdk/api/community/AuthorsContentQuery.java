/*
 * Pages through an owner's authors. The fresh Builder sets the type parameter to author,
 * organizationId or userId picks the owner, and build hands the builder to ContentQuery, which
 * throws when no owner id was set. fromJson is the Jackson creator for the map
 * ContentQuery.getParameters writes.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The authors of an owner.
 */
public final class AuthorsContentQuery extends ContentQuery {

    private AuthorsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static AuthorsContentQuery fromJson(Map<String, String> json) {
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public AuthorsContentQuery newBlockQuery(int count, int startIndex) {
        // Copies this query, owner included, and changes only count and startIndex; the narrowed
        // return type keeps paging on AuthorsContentQuery.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, AuthorsContentQuery> {

        Builder() {
            super("author");
        }

        Builder(AuthorsContentQuery query) {
            super(query);
        }

        @Override
        public AuthorsContentQuery build() {
            return new AuthorsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
