package com.zendelix.showcase.viewmodel

/**
 * A state of a view model's work together with the data it has so far.
 */
class ViewModelState<S, D>(val state: S, val data: D?) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun <S, D> create(state: S, data: D? = null) = ViewModelState(state, data)
    }
}
