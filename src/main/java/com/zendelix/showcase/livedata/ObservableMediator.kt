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

    /** Lets the owner pass on its own active state, so the sources are (un)plugged with it. */
    fun callOnActive() = onActive()

    fun callOnInactive() = onInactive()
}
