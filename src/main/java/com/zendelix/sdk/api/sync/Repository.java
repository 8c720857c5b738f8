/*
 * Keeps the user's objects of one type in a local CouchbaseStore and moves them to and from the
 * server collection named by the type's identifier. Public load and change methods wrap their work
 * in block(...) requests; create, update, delete and restore go through the SyncEngine and then
 * send a local broadcast whose oasync URI is built by Broadcast.intent. The store and engine are
 * opened lazily by init() on the first getStore or getSyncEngine call, and lazyInit runs once per
 * store that lacks the initialized timestamp. The server-facing methods turn CommunityResult
 * answers into SyncData with a SyncError, and sync(trigger) records the trigger first so that
 * fetchAllIds can read it.
 */
package com.zendelix.sdk.api.sync;

import java.io.OutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.File;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's objects of one type on this device, synced with the server by a {@link SyncEngine}.
 * Objects are found by their local or backend id; each change is broadcast (see {@link Broadcast}).
 */
@SuppressWarnings("unchecked")
public class Repository<T> {

    /**
     * Each constant pairs three things: an identifier, used for the store name, the broadcast
     * authority, the server collection and local-id parsing; the OoiType that newItem writes as
     * "type", or null for non-ooi data; and the class that stored JSON maps to. The FOREIGN_
     * constants share the class and OoiType of their own-content twins but have their own
     * identifier, so they get a separate store and collection.
     */
    public enum Type {
        TOURS("tours", OoiType.TOUR, Tour.class),
        TRACKS("tracks", OoiType.TRACK, Track.class),
        POIS("pois", OoiType.POI, Poi.class),
        GASTRONOMIES("gastronomies", OoiType.GASTRONOMY, Gastronomy.class),
        BASKETS("baskets", OoiType.BASKET, Basket.class),
        STARRED_BASKETS("starredBaskets", null, IdObject.class),
        MY_MAP("myMap", null, OoiDetailed.class),
        COMMENTS("comments", OoiType.COMMENT, Comment.class),
        CONDITIONS("conditions", OoiType.CONDITION, Condition.class),
        FACILITIES("facilities", OoiType.FACILITY, Facility.class),
        TASKS("tasks", OoiType.TASK, Task.class),
        IMAGES("images", OoiType.IMAGE, Image.class),
        USER_PROFILE("userProfile", OoiType.USER, User.class),
        PURCHASES("purchases", null, IdObject.class),
        BUDDY_BEACON("buddyBeacon", null, BuddyBeacon.class),
        OFFLINE_MAPS("offlineMaps", null, OfflineMap.class),
        OFFLINE("offline", null, IdObject.class),
        CONTENT_REACH("contentReach", null, IdObject.class),
        FOREIGN_TOURS("foreignTours", OoiType.TOUR, Tour.class),
        FOREIGN_TRACKS("foreignTracks", OoiType.TRACK, Track.class),
        FOREIGN_POIS("foreignPois", OoiType.POI, Poi.class),
        FOREIGN_GASTROS("foreignGastronomies", OoiType.GASTRONOMY, Gastronomy.class),
        FOREIGN_BASKETS("foreignBaskets", OoiType.BASKET, Basket.class),
        FOREIGN_CONDITIONS("foreignConditions", OoiType.CONDITION, Condition.class),
        FOREIGN_FACILITIES("foreignFacilities", OoiType.FACILITY, Facility.class),
        FOREIGN_TASKS("foreignTasks", OoiType.TASK, Task.class);

        public final String mIdentifier;
        public final OoiType mOoiType;
        final Class<?> mItemClass;

        Type(String identifier, OoiType ooiType, Class<?> itemClass) {
            mIdentifier = identifier;
            mOoiType = ooiType;
            mItemClass = itemClass;
        }

        /** The type whose repository made the local id, or null. */
        public static Type fromId(String id) {
            // Only local ids carry a type: the prefix is cut off and the text up to the first ':'
            // is the identifier, or all of the rest when there is no colon, so prefix +
            // "tours:abc" gives TOURS. Identifiers are distinct across the constants, so at most
            // one matches, and an unknown identifier gives null.
            if (!SyncUtils.isLocalId(id)) return null;
            String rest = id.substring(SyncUtils.LOCAL_ID_PREFIX.length());
            String identifier = rest.contains(":") ? rest.substring(0, rest.indexOf(':')) : rest;
            for (Type type : values()) {
                if (type.mIdentifier.equals(identifier)) return type;
            }
            return null;
        }
    }

    /**
     * The local broadcasts of changes: action and data "oasync://{type}/{localId}/{backendId}/".
     */
    public static final class Broadcast {
        /**
         * The three object actions carry an oasync data URI; the two reset actions are sent by
         * RepositoryManager as plain intents with no data.
         */
        public static final String ACTION_CREATE = "com.zendelix.sdk.api.sync.ACTION_CREATE";
        public static final String ACTION_UPDATE = "com.zendelix.sdk.api.sync.ACTION_UPDATE";
        public static final String ACTION_DELETE = "com.zendelix.sdk.api.sync.ACTION_DELETE";
        public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";
        public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";
        private static final String SCHEME = "oasync";

        /**
         * Holds only constants and static helpers, so it is never instantiated.
         */
        private Broadcast() {
        }

        /** Matches the broadcasts of the object with this (local or backend) id, or of all for "*". */
        public static IntentFilter createCreateIntentFilterFor(Type type, String id) {
            // Passing "*" as id matches every object of the type.
            return filter(ACTION_CREATE, type, id);
        }

        public static IntentFilter createUpdateIntentFilterFor(Type type, String id) {
            return filter(ACTION_UPDATE, type, id);
        }

        public static IntentFilter createDeleteIntentFilterFor(Type type, String id) {
            return filter(ACTION_DELETE, type, id);
        }

        /**
         * The filter checks the action, the oasync scheme, the type identifier as authority (any
         * port) and a glob over the path.
         */
        private static IntentFilter filter(String action, Type type, String id) {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataScheme(SCHEME);
            filter.addDataAuthority(type.mIdentifier, null);
            filter.addDataPath("*".equals(id) ? ".*" : ".*/" + String.valueOf(id).replaceAll("([.*\\\\])", "\\\\$1") + "/.*",
                    PatternMatcher.PATTERN_SIMPLE_GLOB);
            return filter;
        }

        static Intent intent(String action, Type type, String localId, String backendId) {
            return new Intent(action, Uri.parse(SCHEME + "://" + type.mIdentifier + "/" + Uri.encode(localId) + "/"
                    + Uri.encode(backendId != null ? backendId : localId) + "/"));
        }
    }

    /**
     * Store timestamp key that records that lazyInit has completed for this store.
     */
    private static final String KEY_INITIALIZED = "repository_initialized";

    private final OAX mOA;
    private final Type mType;
    private final Class<T> mItemClass;
    private final DbJson mDbJson = new DbJson();
    /**
     * Package-visible and not final so that RepositoryManager can apply its store prefix after
     * construction. The change must land before the first init, because init opens the store under
     * this name.
     */
    String mStoreName;
    /**
     * mStore and mSyncEngine are null until init() runs, and mStore doubles as the "initialized"
     * flag.
     */
    private CouchbaseStore mStore;
    private SyncEngine mSyncEngine;
    /**
     * Replaced on every sync(trigger) call and kept until the next one.
     */
    private SyncTrigger mSyncTrigger = SyncTrigger.APP;

    /**
     * Does no I/O. The cast is unchecked because Type stores the item class as Class<?>.
     */
    protected Repository(OAX oa, Type type) {
        mOA = oa;
        mType = type;
        mItemClass = (Class<T>) type.mItemClass;
        mStoreName = "sync_" + type.mIdentifier;
    }

    /**
     * Synchronized, so concurrent first callers share one store and engine. mStore is assigned
     * before lazyInit runs, so a lazyInit that calls getStore or getSyncEngine gets them back
     * instead of recursing. The timestamp is written only after lazyInit returns.
     */
    private synchronized void init() {
        if (mStore != null) return;
        mStore = new CouchbaseStore(mOA.getContext(), mStoreName);
        mSyncEngine = new SyncEngine(this, mStore);
        if (mStore.getTimestamp(KEY_INITIALIZED) == null) {
            lazyInit();
            mStore.putTimestamp(KEY_INITIALIZED, TimestampUtils.iso8601Timestamp());
        }
    }

    /** Runs once for a new (or reset) store, before its first use. */
    protected void lazyInit() {
    }

    public Type getType() {
        return mType;
    }

    protected OAX getOA() {
        return mOA;
    }

    protected DbJson getDbJson() {
        return mDbJson;
    }

    /**
     * Both getters go through init, so any path into the store opens it first.
     */
    protected SyncEngine getSyncEngine() {
        init();
        return mSyncEngine;
    }

    CouchbaseStore getStore() {
        init();
        return mStore;
    }

    protected SyncTrigger getSyncTrigger() {
        return mSyncTrigger;
    }

    protected CommunitySynchronizationModule synchronization() {
        return mOA.communityX().synchronization();
    }

    /**
     * Every public load and change method of this class runs its work through this SDK request
     * wrapper.
     */
    protected <V> BaseRequest<V> block(com.zendelix.sdk.api.Block<V> block) {
        return mOA.util().block(block);
    }

    protected T fromJson(ObjectNode json) {
        return mDbJson.fromJson(json, mItemClass);
    }

    /** A new object (not stored yet) with a local id and the given string, double and boolean values (e.g. "title"). */
    public T newItem(Bundle args) {
        // "type" is written before the arguments, so a "type" key in args overrides it.
        ObjectNode json = JsonNodeFactory.instance.objectNode();
        if (mType.mOoiType != null) json.put("type", mType.mOoiType.mRawValue);
        if (args != null) {
            for (String key : args.keySet()) {
                Object value = args.get(key);
                // Only String, Double and Boolean values are copied; an Integer or Long value, for
                // example, is silently left out.
                if (value instanceof String) json.put(key, (String) value);
                else if (value instanceof Double) json.put(key, (Double) value);
                else if (value instanceof Boolean) json.put(key, (Boolean) value);
            }
        }
        // The fresh local id is set as both the local and the backend id, and nothing is stored
        // until create is called.
        String localId = SyncEngine.generateId(mType);
        return fromJson(SyncUtils.withIds(json, localId, localId));
    }

    /** A new document (not stored yet) of the object with this id, for the file at uri. */
    public Document newDocument(String uri, String parentId) {
        // The title is the URI's last path segment, so a URI ending in "/map.pdf" gives the title
        // "map.pdf". The id comes from this repository's type.
        Uri file = Uri.parse(uri);
        return Document.builder().id(SyncEngine.generateId(mType)).title(file.getLastPathSegment()).url(uri).build();
    }

    /**
     * Keeps the document's file on the device under its id (where
     * {@link RepositoryManager#loadDocument} finds it); the document, or null when the file cannot
     * be read.
     */
    public BaseRequest<Document> createDocument(Document document) {
        return block(() -> {
            // Uses the same files/documents/{id} path that RepositoryManager.loadDocument reads.
            // mkdirs creates the folder on first use; if it fails, FileOutputStream throws and the
            // result is null.
            File target = new File(mOA.getContext().getFilesDir(), "documents/" + document.getId());
            target.getParentFile().mkdirs();
            // Try-with-resources closes both streams. openInputStream can return null, and the
            // read that follows then throws a NullPointerException, which the RuntimeException
            // catch turns into a null result.
            try (InputStream in = mOA.getContext().getContentResolver().openInputStream(Uri.parse(document.getUrl()));
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return document;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
    }

    public BaseRequest<T> create(T item) {
        return block(() -> {
            // The item is stamped with the current ISO 8601 time before storing. Its local id is
            // handed to the engine only when SyncUtils.isSyncable accepts the JSON; otherwise null
            // is passed.
            ObjectNode json = SyncUtils.touched(mDbJson.asJson(item), TimestampUtils.iso8601Timestamp());
            ObjectNode stored = getSyncEngine().create(SyncUtils.isSyncable(json) ? SyncUtils.getLocalId(json) : null, json, snippetJson(json), null);
            // The broadcast and the returned item both use the JSON the engine stored, not the
            // caller's item.
            sendCreateBroadcast(SyncUtils.getLocalId(stored), SyncUtils.getBackendId(stored));
            return fromJson(stored);
        });
    }

    /** The object with this local or backend id. */
    public BaseRequest<T> load(String id) {
        return block(() -> {
            SyncObject o = getStore().getObject(id);
            // Deleted objects stay in the store in state DELETED until the delete is synced, so
            // they are hidden here just like absent ones.
            return o != null && o.state != SyncObject.State.DELETED ? fromJson(o.json) : null;
        });
    }

    public BaseRequest<T> update(T item) {
        return block(() -> {
            ObjectNode json = SyncUtils.touched(mDbJson.asJson(item), TimestampUtils.iso8601Timestamp());
            ObjectNode stored = getSyncEngine().update(SyncUtils.getLocalId(json), json, snippetJson(json));
            // The broadcast is sent only when the engine returns a stored object.
            if (stored != null) sendUpdateBroadcast(SyncUtils.getLocalId(stored), SyncUtils.getBackendId(stored));
            return fromJson(stored);
        });
    }

    public BaseRequest<T> delete(T item) {
        return block(() -> {
            SyncObject o = getSyncEngine().delete(SyncUtils.getLocalId(mDbJson.asJson(item)));
            // A null result from the engine means there was nothing to delete, so no broadcast is
            // sent.
            if (o == null) return null;
            sendDeleteBroadcast(o.localId, o.backendId);
            return fromJson(o.json);
        });
    }

    /** Deletes the objects with these ids; the ids of those deleted. */
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        return block(() -> {
            List<String> deleted = new ArrayList<>();
            for (String id : ids) {
                SyncObject o = getSyncEngine().delete(id);
                if (o != null) {
                    // The list holds the ids exactly as the caller gave them, local or backend,
                    // not the stored ids.
                    deleted.add(id);
                    sendDeleteBroadcast(o.localId, o.backendId);
                }
            }
            return deleted;
        });
    }

    /** Takes back deletes not synced yet; the ids of the objects restored. */
    public BaseRequest<List<String>> restoreByIds(Collection<String> ids) {
        return block(() -> {
            List<String> restored = new ArrayList<>();
            for (String id : ids) {
                SyncObject o = getSyncEngine().restore(id);
                if (o != null) {
                    restored.add(id);
                    // A restored object reappears, so listeners hear a create; MyMapRepository
                    // turns this into an update.
                    sendCreateBroadcast(o.localId, o.backendId);
                }
            }
            return restored;
        });
    }

    public boolean hasId(String id) {
        return hasId(id, false);
    }

    /** Whether an object has this local or backend id (deleted ones too, if includeDeleted). */
    public boolean hasId(String id, boolean includeDeleted) {
        // A null id returns false without opening the store.
        SyncObject o = id != null ? getStore().getObject(id) : null;
        return o != null && (includeDeleted || o.state != SyncObject.State.DELETED);
    }

    /** Lets every object sync except those with these ids, which are held back. */
    public BaseRequest<Void> setAllAllowedToSyncExcept(String... ids) {
        // The except set is built before the request runs, and each object is checked by both its
        // local and its backend id. Every stored object receives a value, so an object held back
        // by an earlier call and not listed now becomes allowed again.
        Set<String> except = new HashSet<>(Arrays.asList(ids));
        return mOA.util().block(() -> {
            for (SyncObject o : getStore().getObjects()) {
                getSyncEngine().setAllowedToSync(o.localId, !except.contains(o.localId) && !except.contains(o.backendId));
            }
        });
    }

    /** The objects the query selects, the last changed first. */
    List<SyncObject> query(RepositoryQuery query) {
        List<SyncObject> found = new ArrayList<>();
        for (SyncObject o : getStore().getObjects()) {
            // A negative count means no limit. After the limit is reached, the loop keeps scanning
            // but adds nothing.
            if (query.matches(o) && (query.getCount() < 0 || found.size() < query.getCount())) found.add(o);
        }
        return found;
    }

    public List<T> loadAll(RepositoryQuery query) {
        List<T> objects = new ArrayList<>();
        for (SyncObject o : query(query)) {
            T object = fromJson(o.json);
            // Objects whose JSON does not map give null and are skipped, so the result can be
            // shorter than query(query).
            if (object != null) objects.add(object);
        }
        return objects;
    }

    /** The number of objects that wait to be synced. */
    int unsyncedCount() {
        int count = 0;
        // Only objects in the three pending states that are allowed to sync are counted; held-back
        // objects are not. RepositoryManager sums this count over all repositories for its status.
        for (SyncObject o : getStore().getObjects(SyncObject.State.CREATED, SyncObject.State.UPDATED, SyncObject.State.DELETED)) {
            if (o.allowedToSync) count++;
        }
        return count;
    }

    SyncError sync(SyncTrigger trigger) {
        // Set before the engine runs so that fetchAllIds in this sync sees the trigger's forced
        // flag.
        mSyncTrigger = trigger;
        return getSyncEngine().sync();
    }

    /** Drops every object. */
    protected void reset() {
        // After clearing, lazyInit runs again and the store is re-stamped, which leaves it in the
        // same state as a freshly created store.
        getStore().clear();
        lazyInit();
        getStore().putTimestamp(KEY_INITIALIZED, TimestampUtils.iso8601Timestamp());
    }

    /** Drops what the server has; keeps the objects made on this device and not synced yet. */
    protected void safeReset() {
        CouchbaseStore store = getStore();
        // Runs as one store batch. Only objects in state CREATED survive; local updates and
        // deletes of server objects are dropped along with them. lazyInit is not rerun.
        store.inBatch(() -> {
            for (SyncObject o : store.getObjects()) {
                if (o.state != SyncObject.State.CREATED) store.deleteObject(o.localId);
            }
        });
    }

    /** The top-level keys whose changes are no reason to upload an object. */
    protected Set<String> blacklistedKeysForDiff() {
        // A new set is returned on each call, so an override can add keys to it.
        return new HashSet<>(Arrays.asList("id", "localId", "meta"));
    }

    protected ObjectNode snippetJson(ObjectNode json) {
        T object = fromJson(json);
        // Ooi objects store DbJson's snippet form. Every other type uses its full JSON as the
        // snippet, after a round trip through fromJson to test the type.
        return object instanceof OoiDetailed ? mDbJson.asSnippetJson(object) : json;
    }

    // Server side: the collection of this type at sync/ooi/content ---------------------------------

    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Errors are checked before getData is used, so a failed call never reaches the loop
        // below.
        CommunityResult<IdListAnswer> call = synchronization().loadContentIds(mType.mIdentifier).sync();
        SyncError error = error(call);
        if (error != null) return new SyncData<>(null, error);
        List<ResultIdObject> ids = new ArrayList<>();
        for (IdObject o : call.getData().getContents()) {
            String lastModifiedAt = SyncUtils.getLastModifiedAt(o);
            // When the server gives no lastModifiedAt, or the trigger forces the sync, the current
            // time is used instead.
            ids.add(new ResultIdObject(o.getId(), lastModifiedAt == null || mSyncTrigger.isForcedSync() ? TimestampUtils.iso8601Timestamp() : lastModifiedAt));
        }
        return new SyncData<>(ids, null);
    }

    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        CommunityResult<List<ObjectNode>> call = synchronization().loadContents(mType.mIdentifier, ids).sync();
        SyncError error = error(call);
        if (error != null) return new SyncData<>(null, error);
        List<ResultObject> objects = new ArrayList<>();
        for (ObjectNode json : call.getData()) objects.add(resultObject(json));
        return new SyncData<>(objects, null);
    }

    protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectJson, String backendId) {
        // When a backend id is known it is sent as "id"; otherwise "id" is removed from the
        // upload.
        ObjectNode upload = SyncUtils.asUploadJson(objectJson);
        if (backendId != null) upload.put("id", backendId);
        else upload.remove("id");
        return answer(synchronization().createContent(mType.mIdentifier, upload).sync());
    }

    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode objectJson, List<SyncPatch> patches, String oldBackendId) {
        // The whole upload JSON goes to the object's old backend id.
        return answer(synchronization().updateContent(mType.mIdentifier, oldBackendId, SyncUtils.asUploadJson(objectJson)).sync());
    }

    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode objectJson) {
        CommunityResult<SyncAnswer<ObjectNode>> call = synchronization().deleteContent(mType.mIdentifier, id).sync();
        SyncError error = error(call);
        // A delete that reaches the server can still fail: a non-empty errors list in the answer
        // is logged and reported as DELETE_ON_SERVER_FAILED.
        if (error == null && !call.getData().getErrors().isEmpty()) {
            Log.e(mType.mIdentifier, "deleteObjectOnServer(id=" + id + "): api error: " + call.getData().getErrors());
            error = SyncError.DELETE_ON_SERVER_FAILED;
        }
        return new SyncData<>(error == null ? new DeleteResultObject(id) : null, error);
    }

    /** Hands the queued entries of one tag and backend id to the server; null when done. */
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String bid, List<ObjectNode> objects) {
        // The base class has nothing to hand over and reports success; subclasses override this.
        return null;
    }

    private SyncData<ResultObject> answer(CommunityResult<SyncAnswer<ObjectNode>> call) {
        SyncError error = error(call);
        // A server answer without an object counts as failed even when the transport succeeded.
        if (error == null && call.getData().getObject() == null) {
            Log.e(mType.mIdentifier, "api error: " + call.getData().getErrors());
            error = SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
        }
        return new SyncData<>(error == null ? resultObject(call.getData().getObject()) : null, error);
    }

    protected ResultObject resultObject(ObjectNode json) {
        // Holds the backend id, the full JSON, its snippet and the server's lastModifiedAt.
        return new ResultObject(SyncUtils.getBackendId(json), json, snippetJson(json), SyncUtils.getLastModifiedAt(json));
    }

    static SyncError error(CommunityResult<?> call) {
        // NOT_LOGGED_IN is tested first, so it wins even when the data is null. A missing call or
        // missing data gives NETWORK_ERROR. RepositoryManager stops its sync loop on either of
        // these errors.
        if (call != null && call.getError() == CommunityResult.Error.NOT_LOGGED_IN) return SyncError.NOT_LOGGED_IN;
        return call == null || call.getData() == null ? SyncError.NETWORK_ERROR : null;
    }

    // Broadcasts and images --------------------------------------------------------------------------

    protected void sendUpdateBroadcast(String localId, String backendId) {
        send(Broadcast.ACTION_UPDATE, localId, backendId);
    }

    protected void sendCreateBroadcast(String localId, String backendId) {
        send(Broadcast.ACTION_CREATE, localId, backendId);
    }

    protected void sendDeleteBroadcast(String localId, String backendId) {
        send(Broadcast.ACTION_DELETE, localId, backendId);
    }

    private void send(String action, String localId, String backendId) {
        // LocalBroadcastManager delivers only within this app process.
        LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(Broadcast.intent(action, mType, localId, backendId));
    }

    /** The images that can go to the server with the object: those with an id. */
    protected List<Image> extractSyncableImages(List<Image> images, String id) {
        // A null list gives an empty list; null entries and images without an id are dropped.
        List<Image> syncable = new ArrayList<>();
        if (images != null) {
            for (Image image : images) {
                if (image != null && image.getId() != null) syncable.add(image);
            }
        }
        return syncable;
    }

    /** The images the server already has (a backend id). */
    protected List<Image> extractBackendImages(List<Image> images) {
        List<Image> backend = new ArrayList<>();
        for (Image image : extractSyncableImages(images, null)) {
            // Of the images that have an id, only those whose id is not a local id are kept.
            if (!SyncUtils.isLocalId(image.getId())) backend.add(image);
        }
        return backend;
    }
}
