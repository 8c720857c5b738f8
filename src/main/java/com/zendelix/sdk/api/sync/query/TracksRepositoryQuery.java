/*
 * Query fixed to the TRACKS repository type; builder() hands each new instance to a Builder, since
 * the constructor is private.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the TRACKS repository. */
public class TracksRepositoryQuery extends RepositoryQuery {

    private TracksRepositoryQuery() {
        super(Repository.Type.TRACKS);
    }

    public static Builder<TracksRepositoryQuery> builder() {
        return new Builder<>(new TracksRepositoryQuery());
    }
}
