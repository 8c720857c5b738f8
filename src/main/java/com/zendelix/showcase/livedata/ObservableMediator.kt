package com.zendelix.showcase.livedata

import androidx.lifecycle.MediatorLiveData

/** A [MediatorLiveData] that tells [onActiveChanged] when it gains its first or loses its last active observer. */
internal class ObservableMediator<T>(private val onActiveChanged: (Boolean) -> Unit) : MediatorLiveData<T>() {

    override fun onActive() {
        super.onActive()
        onActiveChanged(true)
    }

    override fun onInactive() {
        super.onInactive()
        onActiveChanged(false)
    }

    /** The owner's own active state, handed on (the mediator's sources follow it). */
    fun callOnActive() = onActive()

    fun callOnInactive() = onInactive()
}
