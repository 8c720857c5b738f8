package com.zendelix.sdk

/**
 * Supplies instances of module type T, and each create call returns a new one.
 */
public interface MockProvider<T : BaseModule> {
    /**
     * The factory method for the reference object.
     * @return A new instance of the T class
     */
    fun create(): T
}
