/*
 * Adapts a plain Kotlin function to a LiveData Observer, passing on each value.
 */
package com.zendelix.showcase.livedata

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(val callback: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        callback(value)
    }
}
