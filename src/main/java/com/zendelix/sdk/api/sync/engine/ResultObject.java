package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An object as the server holds it: its backend id, full and snippet JSON and last change.
 */
public class ResultObject {

    public final String id;
    public final ObjectNode json;
    public final ObjectNode snippetJson;
    public final String lastModifiedAt;

    public ResultObject(String id, ObjectNode json, ObjectNode snippetJson, String lastModifiedAt) {
        this.id = id;
        this.json = json;
        this.snippetJson = snippetJson;
        this.lastModifiedAt = lastModifiedAt;
    }
}
