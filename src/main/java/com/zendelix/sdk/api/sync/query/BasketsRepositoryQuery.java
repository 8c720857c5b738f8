/*
 * Fixes a RepositoryQuery to the BASKETS type. The constructor is private, so builder() is the
 * only way to get one, and the shared Builder narrows it.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the BASKETS repository. */
public class BasketsRepositoryQuery extends RepositoryQuery {

    private BasketsRepositoryQuery() {
        super(Repository.Type.BASKETS);
    }

    public static Builder<BasketsRepositoryQuery> builder() {
        return new Builder<>(new BasketsRepositoryQuery());
    }
}
