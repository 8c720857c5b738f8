/*
 * Holds the filter that local objects are tested against. The per-type subclasses hand a fresh
 * query to Builder, whose methods set its fields, and matches() then checks one SyncObject against
 * every set condition at once. The Jackson property names give each field a stable JSON key.
 * Callers read count and the exclude ids through the getters, while matches() itself ignores the
 * count.
 */
package com.zendelix.sdk.api.sync.query;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects objects of one repository: by sync state (all but deleted ones unless given), label,
 * excluded ids and at most count of them. Kept as JSON where a list travels in a Bundle.
 */
public class RepositoryQuery {

    @JsonProperty("type")
    private Repository.Type mType;
    @JsonProperty("excludeIds")
    private Set<String> mExcludeIds = new LinkedHashSet<>();
    /**
     * Stays -1 until count() is called, and nothing here checks or interprets the value.
     */
    @JsonProperty("count")
    private int mCount = -1;
    @JsonProperty("havingLabel")
    private Label mHavingLabel;
    @JsonProperty("notHavingLabel")
    private Label mNotHavingLabel;
    /**
     * Null means every state except DELETED matches. syncStates() with no arguments gives an empty
     * set, which matches nothing.
     */
    @JsonProperty("syncStates")
    private Set<SyncObject.State> mSyncStates;

    public RepositoryQuery(Repository.Type type) {
        mType = type;
    }

    public Repository.Type getType() {
        return mType;
    }

    public int getCount() {
        return mCount;
    }

    public Set<String> getExcludeIds() {
        return mExcludeIds;
    }

    public boolean matches(SyncObject o) {
        boolean state = mSyncStates == null ? o.state != SyncObject.State.DELETED : mSyncStates.contains(o.state);
        // One exclude set serves both id kinds, so an id rejects the object whether it is its
        // local or its backend id. A label filter left null is skipped.
        return state && !mExcludeIds.contains(o.localId) && !mExcludeIds.contains(o.backendId)
                && (mHavingLabel == null || hasLabel(o, mHavingLabel)) && (mNotHavingLabel == null || !hasLabel(o, mNotHavingLabel));
    }

    private static boolean hasLabel(SyncObject o, Label label) {
        // The label is turned into a JSON tree so it can be compared node by node with each entry
        // of the object's labels array. path() gives a missing node when the field is absent, and
        // iterating that yields nothing, so such an object has no label.
        JsonNode value = ObjectMappers.getSharedMapper().valueToTree(label);
        for (JsonNode each : o.json.path("labels")) {
            if (each.equals(value)) return true;
        }
        return false;
    }

    public static class Builder<Q extends RepositoryQuery> {

        private final Q mQuery;

        protected Builder(Q query) {
            mQuery = query;
        }

        private RepositoryQuery q() {
            return mQuery;
        }

        public Builder<Q> excludeIds(String... ids) {
            return excludeIds(Arrays.asList(ids));
        }

        /**
         * Null ids are dropped. Ids add up over repeated calls, and duplicates collapse in the
         * set.
         */
        public Builder<Q> excludeIds(Collection<String> ids) {
            for (String id : ids) {
                if (id != null) q().mExcludeIds.add(id);
            }
            return this;
        }

        public Builder<Q> count(int count) {
            q().mCount = count;
            return this;
        }

        public Builder<Q> havingLabel(Label label) {
            q().mHavingLabel = label;
            return this;
        }

        public Builder<Q> notHavingLabel(Label label) {
            q().mNotHavingLabel = label;
            return this;
        }

        /**
         * Replaces any earlier set of states rather than adding to it.
         */
        public Builder<Q> syncStates(SyncObject.State... states) {
            q().mSyncStates = new LinkedHashSet<>(Arrays.asList(states));
            return this;
        }

        /**
         * Returns the very instance the builder keeps changing, so builder calls made after
         * build() still alter the query already handed out.
         */
        public Q build() {
            return mQuery;
        }
    }
}
