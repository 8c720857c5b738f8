/*
 * Fixes a RepositoryQuery to the BUDDY_BEACON type. The constructor is private, so builder() is
 * the only way to get one, and the shared Builder narrows it.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/** Selects objects of the BUDDY_BEACON repository. */
public class BuddyBeaconRepositoryQuery extends RepositoryQuery {

    private BuddyBeaconRepositoryQuery() {
        super(Repository.Type.BUDDY_BEACON);
    }

    public static Builder<BuddyBeaconRepositoryQuery> builder() {
        return new Builder<>(new BuddyBeaconRepositoryQuery());
    }
}
