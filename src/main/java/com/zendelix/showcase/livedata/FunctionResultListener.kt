package com.zendelix.showcase.livedata

import com.zendelix.sdk.ResultListener
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a function to a [ResultListener]; equal to any adapter wrapping the same function.
 */
internal class FunctionResultListener(private val function: (Any?) -> Unit) : ResultListener<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any FunctionAdapter listener wrapping the same function is equal, so a fresh adapter matches
     * an earlier one.
     */
    override fun equals(other: Any?): Boolean =
        other is ResultListener<*> && other is FunctionAdapter && function == other.getFunctionDelegate()

    /**
     * Hashes only the function, matching equals.
     */
    override fun hashCode(): Int = function.hashCode()

    override fun onResult(result: Any?) {
        function(result)
    }
}
