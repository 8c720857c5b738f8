package com.zendelix.sdk

public interface ResultListener<T> {
    /**
     * T has no bound, so the result may be null when T is nullable.
     */
    public fun onResult(result: T)
}
