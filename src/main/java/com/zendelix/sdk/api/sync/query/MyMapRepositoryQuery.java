/*
 * Fixes a RepositoryQuery to the MY_MAP type. The private constructor leaves builder() as the only
 * way in, and the shared Builder narrows it.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the MY_MAP repository. */
public class MyMapRepositoryQuery extends RepositoryQuery {

    private MyMapRepositoryQuery() {
        super(Repository.Type.MY_MAP);
    }

    public static Builder<MyMapRepositoryQuery> builder() {
        return new Builder<>(new MyMapRepositoryQuery());
    }
}
