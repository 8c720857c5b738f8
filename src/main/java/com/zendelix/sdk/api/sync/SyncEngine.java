package com.zendelix.sdk.api.sync;

import android.content.ContentValues;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the objects of one repository and syncs them with the server. The newer of the local and
 * the server's lastModifiedAt wins; objects made here are created on the server and get its id;
 * objects deleted here are deleted there; objects the server no longer lists are deleted here.
 */
public class SyncEngine {

    private final Repository<?> mRepository;
    private final CouchbaseStore mStore;
    private final SyncEngineQueueStore mQueue;

    SyncEngine(Repository<?> repository, CouchbaseStore store) {
        mRepository = repository;
        mStore = store;
        mQueue = new SyncEngineQueueStore(store);
    }

    /** A local id of the type's repository, made from id. */
    public static String generateId(Repository.Type type, String id) {
        return SyncUtils.LOCAL_ID_PREFIX + type.mIdentifier + ":" + id;
    }

    public static String generateId(Repository.Type type) {
        return generateId(type, UUID.randomUUID().toString());
    }

    public SyncEngineQueueStore getQueue() {
        return mQueue;
    }

    /**
     * Stores a new object. Without syncedTimestamp it is new on this device and keeps its local id
     * as backend id until the server gives it one (unless its "id" is a backend id it is to have
     * there); with it, it counts as the server's version of that time (backend id: its "id").
     */
    public ObjectNode create(String localId, ObjectNode json, ObjectNode snippetJson, String syncedTimestamp) {
        if (localId == null) localId = json.hasNonNull("localId") ? json.get("localId").asText() : generateId(mRepository.getType());
        String id = json.hasNonNull("id") ? json.get("id").asText() : null;
        String backendId = id != null && (syncedTimestamp != null || !SyncUtils.isLocalId(id)) ? id : localId;
        json = SyncUtils.withIds(json, backendId, localId);
        mStore.addObject(backendId, localId, syncedTimestamp != null ? SyncObject.State.SYNCED : SyncObject.State.CREATED, json,
                SyncUtils.withIds(snippetJson, backendId, localId), syncedTimestamp != null ? syncedTimestamp : lastModifiedAt(json));
        if (syncedTimestamp != null) setColumn(localId, "base_json", json.toString());
        return json;
    }

    /** Stores a changed object (by local or backend id); null when there is none to change. */
    public ObjectNode update(String id, ObjectNode json, ObjectNode snippetJson) {
        SyncObject o = mStore.getObject(id);
        if (o == null || o.state == SyncObject.State.DELETED) return null;
        json = SyncUtils.withIds(json, o.backendId, o.localId);
        if (SyncUtils.millis(lastModifiedAt(json)) <= SyncUtils.millis(o.timestamp)) {
            // a change is later than the version it changes, also within the same second
            json = SyncUtils.touched(json, TimestampUtils.iso8601Timestamp(SyncUtils.millis(o.timestamp) + 1000));
        }
        mStore.updateObject(o.localId, json, SyncUtils.withIds(snippetJson, o.backendId, o.localId), lastModifiedAt(json));
        if (o.state == SyncObject.State.SYNCED || o.state == null) setColumn(o.localId, "state", SyncObject.State.UPDATED.name());
        return json;
    }

    /** Marks the object deleted until the next sync (which drops one the server never had), so it can be restored. */
    public SyncObject delete(String id) {
        SyncObject o = mStore.getObject(id);
        if (o == null || o.state == SyncObject.State.DELETED) return null;
        setColumn(o.localId, "state", SyncObject.State.DELETED.name());
        return o;
    }

    /** Takes back a delete that was not synced yet (one the server never had is new again). */
    public SyncObject restore(String id) {
        SyncObject o = mStore.getObject(id);
        if (o == null || o.state != SyncObject.State.DELETED) return null;
        setColumn(o.localId, "state", (o.baseJson == null ? SyncObject.State.CREATED : SyncObject.State.UPDATED).name());
        return o;
    }

    /** Gives the object known by oldBackendId its backend id newBackendId. */
    public void updateSyncObjectId(String oldBackendId, String newBackendId) {
        SyncObject o = mStore.getObject(oldBackendId);
        if (o == null || newBackendId == null || newBackendId.equals(o.backendId)) return;
        ContentValues values = new ContentValues();
        values.put("backend_id", newBackendId);
        values.put("json", SyncUtils.withIds(o.json, newBackendId, o.localId).toString());
        if (o.snippetJson != null) values.put("snippet_json", SyncUtils.withIds(o.snippetJson, newBackendId, o.localId).toString());
        mStore.set(o.localId, values);
    }

    void setAllowedToSync(String localId, boolean allowed) {
        setColumn(localId, "allowed", allowed ? "1" : "0");
    }

    /** Runs one sync of the repository; the first error, or null. */
    SyncError sync() {
        SyncData<List<ResultIdObject>> ids = mRepository.fetchAllIds();
        if (ids.getError() != null || ids.getData() == null) return ids.getError() != null ? ids.getError() : SyncError.NETWORK_ERROR;
        Map<String, String> server = new LinkedHashMap<>();
        for (ResultIdObject id : ids.getData()) server.put(id.id, id.lastModifiedAt);

        SyncError result = null;
        List<String> toFetch = new ArrayList<>();
        for (SyncObject o : mStore.getObjects()) {
            boolean listed = server.containsKey(o.backendId);
            String serverTime = server.remove(o.backendId);
            if (!o.allowedToSync) continue;
            SyncError error = null;
            if (o.state == SyncObject.State.CREATED) {
                error = store(o, mRepository.createObjectOnServer(o.json, SyncUtils.isLocalId(o.backendId) ? null : o.backendId));
            } else if (!listed) {
                // gone from the server (or deleted here and there)
                mStore.deleteObject(o.localId);
                if (o.state != SyncObject.State.DELETED) mRepository.sendDeleteBroadcast(o.localId, o.backendId);
            } else if (o.state == SyncObject.State.DELETED) {
                SyncData<DeleteResultObject> deleted = mRepository.deleteObjectOnServer(o.backendId, o.json);
                error = deleted.getError();
                if (error == null) mStore.deleteObject(o.localId);
            } else if (o.state == SyncObject.State.UPDATED && SyncUtils.millis(o.timestamp) >= SyncUtils.millis(serverTime)) {
                List<SyncPatch> patches = SyncPatch.diff(o.baseJson, o.json, mRepository.blacklistedKeysForDiff());
                error = patches.isEmpty() ? store(o, new SyncData<>(new ResultObject(o.backendId, o.json, o.snippetJson, o.timestamp), null))
                        : store(o, mRepository.updateObjectOnServer(o.localId, o.json, patches, o.backendId));
            } else if (o.state == SyncObject.State.UPDATED || SyncUtils.millis(serverTime) > SyncUtils.millis(o.timestamp)) {
                toFetch.add(o.backendId);
            }
            if (error == SyncError.NOT_LOGGED_IN || error == SyncError.NETWORK_ERROR) return error;
            if (error != null) Log.e(mRepository.getType().mIdentifier, "sync of " + o.localId + ": " + error);
            if (result == null) result = error;
        }
        toFetch.addAll(server.keySet());
        if (!toFetch.isEmpty()) {
            SyncData<List<ResultObject>> fetched = mRepository.fetchObjectsFromServer(toFetch);
            if (fetched.getError() != null) return fetched.getError();
            for (ResultObject r : fetched.getData()) store(mStore.getObject(r.id), new SyncData<>(r, null));
        }
        for (SyncEngineQueueStore.Group group : mQueue.groups()) {
            SyncError error = mRepository.handleQueue(group.tag, group.bid, new ArrayList<>(group.entries.values()));
            if (error == null) mQueue.remove(group.entries.keySet());
            else if (result == null) result = error;
        }
        return result;
    }

    /** Stores the server's version of an object (o: the local one, or null for a new one). */
    private SyncError store(SyncObject o, SyncData<ResultObject> answer) {
        ResultObject r = answer.getData();
        if (r == null) return answer.getError() != null ? answer.getError() : SyncError.CONTINUE_WITH_OBJECT_ERROR;
        String localId = o != null ? o.localId : generateId(mRepository.getType());
        ObjectNode json = SyncUtils.withIds(r.json, r.id, localId);
        String timestamp = r.lastModifiedAt != null ? r.lastModifiedAt : TimestampUtils.iso8601Timestamp();
        // one deleted here while its upload ran stays deleted: the next sync deletes it on the server
        SyncObject now = o != null ? mStore.getObject(o.localId) : null;
        boolean deleted = o != null && (now != null ? now.state == SyncObject.State.DELETED : o.state == SyncObject.State.CREATED);
        mStore.addObject(r.id, localId, deleted ? SyncObject.State.DELETED : SyncObject.State.SYNCED, json, SyncUtils.withIds(r.snippetJson, r.id, localId), timestamp);
        setColumn(localId, "base_json", json.toString());
        if (deleted) return null;
        if (o == null) mRepository.sendCreateBroadcast(localId, r.id);
        else mRepository.sendUpdateBroadcast(localId, r.id);
        return null;
    }

    private void setColumn(String localId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mStore.set(localId, values);
    }

    private static String lastModifiedAt(ObjectNode json) {
        String time = SyncUtils.getLastModifiedAt(json);
        return time != null ? time : TimestampUtils.iso8601Timestamp();
    }
}
