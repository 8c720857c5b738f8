package com.zendelix.core.util

/**
 * Asked between steps of long work whether to stop.
 */
interface CancelCheck {
    fun isCancelled(): Boolean
}
