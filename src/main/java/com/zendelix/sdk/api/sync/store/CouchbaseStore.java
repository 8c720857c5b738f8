/*
 * Keeps objects in an SQLite database file named after the store, in three tables. The objects
 * table holds ids, sync state, full, snippet and base JSON, a timestamp, an allowed flag and a
 * touched counter; timestamps holds string values by key; queue holds entries in insertion order.
 * Every public method is synchronized on the store, so code that calls getDatabase() directly has
 * to lock this same instance to stay in step with them. Reads go through query(), which sorts by
 * timestamp and then touched, both newest first. JSON writes go through values(), which stamps
 * each change with a new touched value.
 */
package com.zendelix.sdk.api.sync.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.DbJson;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's local object store, one SQLite database per name: objects by local and backend id with
 * their sync state, named timestamps and the sync queue.
 */
public class CouchbaseStore {

    /**
     * This column order fixes the cursor indexes read in query(), from 0 for local_id to 7 for
     * allowed. touched is not selected because only the ORDER BY uses it.
     */
    private static final String COLUMNS = "local_id, backend_id, state, json, snippet_json, base_json, timestamp, allowed";

    /**
     * Seeded from the clock times 1000 and raised once per write, so within one process each write
     * gets a larger value than any before it.
     */
    private static final AtomicLong sTouched = new AtomicLong(System.currentTimeMillis() * 1000);

    private final SQLiteOpenHelper mHelper;

    public CouchbaseStore(Context context, String name) {
        // The version is 1 and onUpgrade is empty, so the tables exist only through onCreate when
        // the file is first made.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), name + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // allowed defaults to 1 and touched to 0, so a row written without those columns
                // counts as allowed and as the oldest when trimming.
                db.execSQL("CREATE TABLE objects (local_id TEXT PRIMARY KEY, backend_id TEXT, state TEXT, json TEXT, snippet_json TEXT,"
                        + " base_json TEXT, timestamp TEXT, allowed INTEGER NOT NULL DEFAULT 1, touched INTEGER NOT NULL DEFAULT 0)");
                // getObject searches backend_id as well as local_id, and this index serves that
                // lookup.
                db.execSQL("CREATE INDEX objects_backend_id ON objects (backend_id)");
                db.execSQL("CREATE TABLE timestamps (key TEXT PRIMARY KEY, value TEXT)");
                // AUTOINCREMENT keeps seq rising and never reuses removed numbers, so ordering by
                // seq gives insertion order.
                db.execSQL("CREATE TABLE queue (seq INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, bid TEXT, json TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getDatabase() {
        return mHelper.getWritableDatabase();
    }

    /** Runs block in one transaction. */
    public synchronized void inBatch(Runnable block) {
        // The transaction commits only when block returns normally. An exception rolls back every
        // write block made and still propagates. Synchronized methods of this store that block
        // calls on the same thread re-enter the lock.
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            block.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void addObject(String backendId, String localId, SyncObject.State state, ObjectNode json,
                                       ObjectNode snippetJson, String timestamp) {
        ContentValues values = values(json, snippetJson, timestamp);
        values.put("local_id", localId);
        values.put("backend_id", backendId);
        values.put("state", state != null ? state.name() : null);
        // CONFLICT_REPLACE turns adding an existing local id into a full overwrite. That drops
        // base_json and resets allowed to 1, because neither column is in values.
        getDatabase().insertWithOnConflict("objects", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces the JSON and timestamp of the object; false when there is none. */
    public synchronized boolean updateObject(String localId, ObjectNode json, ObjectNode snippetJson, String timestamp) {
        // Only the JSON columns, timestamp and touched change. State, backend_id, base_json and
        // allowed stay as they were.
        return getDatabase().update("objects", values(json, snippetJson, timestamp), "local_id = ?", new String[] {localId}) > 0;
    }

    /** Sets the given columns (state, backend_id, base_json, allowed, ...) of the object. */
    public synchronized boolean set(String localId, ContentValues values) {
        return getDatabase().update("objects", values, "local_id = ?", new String[] {localId}) > 0;
    }

    public synchronized boolean deleteObject(String localId) {
        return getDatabase().delete("objects", "local_id = ?", new String[] {localId}) > 0;
    }

    /** The object whose local or backend id this is. */
    public synchronized SyncObject getObject(String id) {
        // When one row's local id equals another row's backend id, both match. The first in query
        // order wins, which is the latest timestamp.
        List<SyncObject> found = query("local_id = ? OR backend_id = ?", new String[] {id, id});
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<SyncObject> getObjectsByLocalIds(Collection<String> localIds, boolean includeDeleted) {
        List<SyncObject> objects = new ArrayList<>();
        for (String id : localIds) {
            // Ids with no row are skipped silently, and the result keeps the order of localIds.
            for (SyncObject o : query("local_id = ?", new String[] {id})) {
                if (includeDeleted || o.state != SyncObject.State.DELETED) objects.add(o);
            }
        }
        return objects;
    }

    /** All objects, the last changed first; only those in the given states unless there are none. */
    public synchronized List<SyncObject> getObjects(SyncObject.State... states) {
        List<SyncObject> objects = new ArrayList<>();
        // Every row is read and the states are filtered in Java, so the cost grows with the whole
        // table.
        for (SyncObject o : query(null, null)) {
            if (states.length == 0 || contains(states, o.state)) objects.add(o);
        }
        return objects;
    }

    /** Keeps the count objects changed last; unsynced ones stay unless unsyncedToo. */
    public synchronized void trimToObjectCount(int count, boolean unsyncedToo) {
        // The subquery keeps the count rows with the largest touched. Of the others, only SYNCED
        // or state-less rows are deleted unless unsyncedToo is set. For example, with count 2 and
        // touched values 5, 7 and 9, the rows at 9 and 7 stay. The row at 5 goes only if it is
        // synced or has no state. A negative count is no limit in SQLite, so then nothing is
        // deleted.
        getDatabase().execSQL("DELETE FROM objects WHERE local_id NOT IN (SELECT local_id FROM objects ORDER BY touched DESC LIMIT ?)"
                + (unsyncedToo ? "" : " AND (state IS NULL OR state = ?)"), unsyncedToo
                ? new Object[] {count} : new Object[] {count, SyncObject.State.SYNCED.name()});
    }

    public synchronized String getTimestamp(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        try (Cursor c = getDatabase().query("timestamps", new String[] {"value"}, "key = ?", new String[] {key}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized void putTimestamp(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getDatabase().insertWithOnConflict("timestamps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void compactDb() {
        // SQLite refuses VACUUM inside a transaction, so this cannot run from a block given to
        // inBatch.
        getDatabase().execSQL("VACUUM");
    }

    /** Drops every object, timestamp and queued entry. */
    public synchronized void clear() {
        // Each delete commits on its own unless the call comes from within inBatch, so a failure
        // partway through can leave some tables emptied and others not.
        SQLiteDatabase db = getDatabase();
        db.delete("objects", null, null);
        db.delete("timestamps", null, null);
        db.delete("queue", null, null);
    }

    private static boolean contains(SyncObject.State[] states, SyncObject.State state) {
        for (SyncObject.State s : states) {
            if (s == state) return true;
        }
        return false;
    }

    private static ContentValues values(ObjectNode json, ObjectNode snippetJson, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("json", json != null ? json.toString() : null);
        values.put("snippet_json", snippetJson != null ? snippetJson.toString() : null);
        values.put("timestamp", timestamp);
        // Each JSON write gets a new touched value. That value sets the trim order and breaks
        // timestamp ties in query().
        values.put("touched", sTouched.incrementAndGet());
        return values;
    }

    private List<SyncObject> query(String selection, String[] args) {
        List<SyncObject> objects = new ArrayList<>();
        // Timestamps are compared as text, so newest first holds only where the text order of the
        // stored strings matches their time order.
        try (Cursor c = getDatabase().rawQuery("SELECT " + COLUMNS + " FROM objects" + (selection != null ? " WHERE " + selection : "")
                + " ORDER BY timestamp DESC, touched DESC", args)) {
            while (c.moveToNext()) {
                String state = c.getString(2);
                // A null state stays null. A state string that is not a State name makes valueOf
                // throw.
                objects.add(new SyncObject(c.getString(0), c.getString(1), state != null ? SyncObject.State.valueOf(state) : null,
                        DbJson.parse(c.getString(3)), DbJson.parse(c.getString(4)), DbJson.parse(c.getString(5)),
                        c.getString(6), c.getInt(7) != 0));
            }
        }
        return objects;
    }
}
