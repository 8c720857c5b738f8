package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ObjectCacheDataSource;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects of others kept on this device: loaded from the contents API when first asked for, kept
 * up to date by sync; changes go to the server as edits (the server decides who may make them).
 */
public class ForeignContentRepository<T> extends Repository<T> {

    private static final CachingOptions NO_CACHE = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();

    private final Map<String, String> mTimestamps = new ConcurrentHashMap<>();

    public ForeignContentRepository(OAX oa, Type type) {
        super(oa, type);
    }

    /** The object with this id, loaded from the server (and kept) if it is not here yet. */
    @Override
    public BaseRequest<T> load(String id) {
        return block(() -> {
            T local = super.load(id).sync();
            if (local != null || SyncUtils.isLocalId(id)) return local;
            OoiDetailed loaded = getOA().contents().loadOoi(id, getType().mOoiType, NO_CACHE).sync();
            if (loaded == null) return null;
            ObjectNode json = getDbJson().asJson(loaded);
            ObjectNode stored = getSyncEngine().create(SyncEngine.generateId(getType(), id), json, snippetJson(json), SyncUtils.getMetaLastModifiedAt(loaded));
            return fromJson(stored);
        });
    }

    /** The backend ids of the objects to keep. */
    protected List<String> heldIds() {
        List<String> ids = new ArrayList<>();
        for (SyncObject o : getStore().getObjects()) ids.add(o.backendId);
        return ids;
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        List<String> held = heldIds();
        List<ResultIdObject> ids = new ArrayList<>();
        if (held.isEmpty()) return new SyncData<>(ids, null);
        List<OoiSnippet> snippets = getOA().contents().loadOoiSnippets(held, NO_CACHE).sync();
        if (snippets == null) return new SyncData<>(null, SyncError.NETWORK_ERROR);
        for (OoiSnippet snippet : snippets) {
            mTimestamps.put(snippet.getId(), SyncUtils.getMetaLastModifiedAt(snippet));
            ids.add(new ResultIdObject(snippet.getId(), SyncUtils.getMetaLastModifiedAt(snippet)));
        }
        return new SyncData<>(ids, null);
    }

    /**
     * The objects of these ids: those of the listed timestamps from the configuration's object
     * cache, the others from the server (then cached).
     */
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        ObjectCacheDataSource cache = getOA().getConfiguration().getObjectCacheDataSource();
        List<ResultObject> objects = new ArrayList<>();
        List<String> missing = new ArrayList<>(ids);
        if (cache != null) {
            List<ObjectCacheDataSource.Id> wanted = new ArrayList<>();
            for (String id : ids) wanted.add(new ObjectCacheDataSource.Id(id, mTimestamps.get(id)));
            for (ObjectCacheDataSource.Object cached : cache.loadObjects(wanted, null)) {
                objects.add(resultObject(getDbJson().asJson(cached.getData())));
                missing.remove(SyncUtils.getBackendId(cached.getData()));
            }
        }
        if (missing.isEmpty()) return new SyncData<>(objects, null);
        List<OoiDetailed> loaded = getOA().contents().loadOois(missing, NO_CACHE).sync();
        if (loaded == null) return new SyncData<>(null, SyncError.NETWORK_ERROR);
        List<ObjectCacheDataSource.Object> toCache = new ArrayList<>();
        for (OoiDetailed o : loaded) {
            objects.add(resultObject(getDbJson().asJson(o)));
            toCache.add(new ObjectCacheDataSource.Object(o, SyncUtils.getMetaLastModifiedAt(o)));
        }
        if (cache != null) cache.cacheObjects(toCache, null);
        return new SyncData<>(objects, null);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectJson, String backendId) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /** Only the copy here goes; the object stays on the server. */
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode objectJson) {
        return new SyncData<>(new DeleteResultObject(id), null);
    }
}
