package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One object of a local store: its ids, sync state, JSON (full, snippet, and as last synced) and
 * the time it last changed.
 */
public class SyncObject {

    public enum State {
        /** Made on this device, not yet on the server. */
        CREATED,
        /** Changed on this device since the last sync. */
        UPDATED,
        /** As on the server. */
        SYNCED,
        /** Deleted on this device, not yet on the server. */
        DELETED
    }

    public final String localId;
    public final String backendId;
    public final State state;
    public final ObjectNode json;
    public final ObjectNode snippetJson;
    public final ObjectNode baseJson;
    public final String timestamp;
    public final boolean allowedToSync;

    public SyncObject(String localId, String backendId, State state, ObjectNode json, ObjectNode snippetJson,
                      ObjectNode baseJson, String timestamp, boolean allowedToSync) {
        this.localId = localId;
        this.backendId = backendId;
        this.state = state;
        this.json = json;
        this.snippetJson = snippetJson;
        this.baseJson = baseJson;
        this.timestamp = timestamp;
        this.allowedToSync = allowedToSync;
    }
}
