package com.zendelix.sdk.api.sync.store.objects;

/**
 * A backend id the server lists for the user, with the time its object last changed.
 */
public class ResultIdObject {

    public final String id;
    public final String lastModifiedAt;

    public ResultIdObject(String id, String lastModifiedAt) {
        this.id = id;
        this.lastModifiedAt = lastModifiedAt;
    }
}
