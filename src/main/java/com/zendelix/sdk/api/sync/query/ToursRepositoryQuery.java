/*
 * Query fixed to the TOURS repository type; with the constructor private, builder() is the only
 * way to make one.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the TOURS repository. */
public class ToursRepositoryQuery extends RepositoryQuery {

    private ToursRepositoryQuery() {
        super(Repository.Type.TOURS);
    }

    public static Builder<ToursRepositoryQuery> builder() {
        return new Builder<>(new ToursRepositoryQuery());
    }
}
