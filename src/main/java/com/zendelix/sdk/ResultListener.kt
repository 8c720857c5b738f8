package com.zendelix.sdk

public fun interface ResultListener<in T> {
    /**
     * The result is null when the request failed or returned nothing.
     */
    public fun onResult(result: T?)
}
