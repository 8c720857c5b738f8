package com.zendelix.sdk.api.sync.engine;

/**
 * The server's answer to a delete: the backend id it no longer holds.
 */
public class DeleteResultObject {

    public final String id;

    public DeleteResultObject(String id) {
        this.id = id;
    }
}
