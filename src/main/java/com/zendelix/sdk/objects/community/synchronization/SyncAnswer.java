package com.zendelix.sdk.objects.community.synchronization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer to a synced change: the object as stored there.
 */
public class SyncAnswer<T> {

    private final T mData;

    @JsonCreator
    public SyncAnswer(@JsonProperty("data") T data) {
        mData = data;
    }

    public T getData() { return mData; }
}
