/*
 * Counts content views per object and hands them to the server during sync. track puts one queue
 * entry per view into the sync engine queue. handleQueue later gets all queued entries of one
 * backend id and folds them into one object with a count per aspect, which it sends as a create.
 * fetchAllIds returns an empty id list with no error.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts where the user saw content (a teaser in a list, ...) and hands the counts to the server
 * at the next sync.
 */
public class ContentReachRepository extends Repository<IdObject> {

    public enum InternalAspect { TEASER }

    public ContentReachRepository(OAX oa) {
        super(oa, Type.CONTENT_REACH);
    }

    public void track(InternalAspect aspect, OoiType type, String id) {
        // Null ids and local ids are dropped, so only backend ids reach the queue.
        if (id == null || SyncUtils.isLocalId(id)) return;
        ObjectNode entry = JsonNodeFactory.instance.objectNode().put("aspect", aspect.name()).put("ooiType", type != null ? type.mRawValue : null);
        // Run through block(...).async(null), so no callback gets the result and each call adds
        // one entry.
        getOA().util().block(() -> getSyncEngine().getQueue().add(SyncEngineQueueStore.Tag.CONTENT_REACH, id, entry)).async(null);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        return new SyncData<>(new ArrayList<>(), null);
    }

    /** Sends the views of one object since the last sync: {"id", "ooiType", "views": {aspect: count}}. */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String bid, List<ObjectNode> objects) {
        ObjectNode reach = JsonNodeFactory.instance.objectNode().put("id", bid);
        ObjectNode views = reach.putObject("views");
        for (ObjectNode o : objects) {
            // Each entry overwrites ooiType, so the type of the last entry is the one sent.
            reach.put("ooiType", o.path("ooiType").asText(null));
            // A missing aspect reads as 0, so three TEASER entries give views {"TEASER": 3}.
            views.put(o.path("aspect").asText(), views.path(o.path("aspect").asText()).asInt() + 1);
        }
        SyncData<ResultObject> sent = createObjectOnServer(reach, bid);
        // The created result is not used; only its error goes back to the sync.
        return sent.getError();
    }
}
