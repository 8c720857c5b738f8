/*
 * Pages through the comments of an organization or a user. The no-argument Builder presets
 * type=comment; a query then needs organizationId or userId before build, since ContentQuery
 * rejects a missing owner id. newBuilder and newBlockQuery copy this query so a pager can request
 * further blocks.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The comments of an owner.
 */
public final class CommentsContentQuery extends ContentQuery {

    private CommentsContentQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonCreator
    static CommentsContentQuery fromJson(Map<String, String> json) {
        // Rebuilds the query from its JSON map; an ownerType other than user reads as
        // organization.
        return new Builder().fromJson(json);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public CommentsContentQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static final class Builder extends ContentQuery.Builder<Builder, CommentsContentQuery> {

        Builder() {
            super("comment");
        }

        Builder(CommentsContentQuery query) {
            super(query);
        }

        @Override
        public CommentsContentQuery build() {
            return new CommentsContentQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
