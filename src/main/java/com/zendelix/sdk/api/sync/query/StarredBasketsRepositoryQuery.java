/*
 * Query whose repository type is fixed to STARRED_BASKETS; callers get one only through builder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the STARRED_BASKETS repository. */
public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    private StarredBasketsRepositoryQuery() {
        super(Repository.Type.STARRED_BASKETS);
    }

    /**
     * Each call wraps a fresh query in a Builder.
     */
    public static Builder<StarredBasketsRepositoryQuery> builder() {
        return new Builder<>(new StarredBasketsRepositoryQuery());
    }
}
