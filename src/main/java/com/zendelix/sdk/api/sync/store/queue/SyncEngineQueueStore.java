package com.zendelix.sdk.api.sync.store.queue;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.DbJson;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entries a repository hands to the server at its next sync (not objects of its own), kept in its
 * store by tag and backend id, oldest first.
 */
public class SyncEngineQueueStore {

    public enum Tag {
        /** Views of content (see ContentReachRepository). */
        CONTENT_REACH
    }

    private final CouchbaseStore mStore;

    public SyncEngineQueueStore(CouchbaseStore store) {
        mStore = store;
    }

    public void add(Tag tag, String bid, ObjectNode json) {
        ContentValues values = new ContentValues();
        values.put("tag", tag.name());
        values.put("bid", bid);
        values.put("json", json.toString());
        synchronized (mStore) {
            mStore.getDatabase().insert("queue", null, values);
        }
    }

    /** A tag and backend id with their entries by sequence number, oldest first. */
    public static final class Group {
        public final Tag tag;
        public final String bid;
        public final Map<Long, ObjectNode> entries = new LinkedHashMap<>();

        Group(Tag tag, String bid) {
            this.tag = tag;
            this.bid = bid;
        }
    }

    public List<Group> groups() {
        Map<String, Group> groups = new LinkedHashMap<>();
        synchronized (mStore) {
            try (Cursor c = mStore.getDatabase().rawQuery("SELECT seq, tag, bid, json FROM queue ORDER BY seq", null)) {
                while (c.moveToNext()) {
                    groups.computeIfAbsent(c.getString(1) + "/" + c.getString(2), k -> new Group(Tag.valueOf(c.getString(1)), c.getString(2)))
                            .entries.put(c.getLong(0), DbJson.parse(c.getString(3)));
                }
            }
        }
        return new ArrayList<>(groups.values());
    }

    public void remove(Iterable<Long> seqs) {
        synchronized (mStore) {
            for (Long seq : seqs) mStore.getDatabase().delete("queue", "seq = ?", new String[] {String.valueOf(seq)});
        }
    }

}
