package com.zendelix.sdk.api.sync.engine;

/**
 * A server call's result for the sync engine: its data, or the error that kept it from having any.
 */
public class SyncData<T> {

    private final T mData;
    private final SyncError mError;

    public SyncData(T data, SyncError error) {
        mData = data;
        mError = error;
    }

    public T getData() {
        return mData;
    }

    public SyncError getError() {
        return mError;
    }
}
