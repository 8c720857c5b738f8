package com.zendelix.sdk.objects.community;

/**
 * The result of a call that needs the user's session: its data, or the reason it has none.
 */
public class CommunityResult<T> {

    public enum Error {
        /** No user is logged in. */
        NOT_LOGGED_IN,
        /** The server could not be reached or refused the call. */
        FAILED
    }

    private final T mData;
    private final Error mError;

    public CommunityResult(T data, Error error) {
        mData = data;
        mError = error;
    }

    public T getData() {
        return mData;
    }

    public Error getError() {
        return mError;
    }
}
