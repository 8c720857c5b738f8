/*
 * Fixes a RepositoryQuery to the IMAGES type. The constructor is private, so builder() is the only
 * way to get one, and the shared Builder narrows it.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the IMAGES repository. */
public class ImagesRepositoryQuery extends RepositoryQuery {

    private ImagesRepositoryQuery() {
        super(Repository.Type.IMAGES);
    }

    public static Builder<ImagesRepositoryQuery> builder() {
        return new Builder<>(new ImagesRepositoryQuery());
    }
}
