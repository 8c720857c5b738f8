/*
 * Hands observers and values to an inner mediator while keeping the BroadcastLiveData flags up to
 * date. Observer calls and observer queries go to the mediator. setValue writes to both objects,
 * and getValue reads the mediator. start and stop are passed on to the sources that are
 * BroadcastLiveData. Active and inactive changes go both ways through a flag that keeps the
 * mediator's callback from coming straight back to it.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class ReceiverMediatorLiveData<T>(
    application: Application,
    intentFilters: Array<IntentFilter>? = null
) : BroadcastLiveData<T>(application, intentFilters) {

    /**
     * Kept only so start and stop can reach the sources; remove drops the first matching entry.
     */
    private val sources = mutableListOf<LiveData<*>>()
    private var forwardOnActiveInactiveCalls = true

    /**
     * The callback turns the flag off so that onActive and onInactive run without calling the
     * mediator again.
     */
    private val mediatorLiveData = ObservableMediator<T> { active ->
        // Suppress forwarding back to the mediator while it triggers onActive()/onInactive()
        forwardOnActiveInactiveCalls = false
        if (active) onActive() else onInactive()
        forwardOnActiveInactiveCalls = true
    }

    fun <S> addSource(source: LiveData<S>, onChanged: (S?) -> Unit) {
        mediatorLiveData.addSource(source, FunctionObserver(onChanged))
        sources.add(source)
    }

    fun <S> removeSource(source: LiveData<S>) {
        mediatorLiveData.removeSource(source)
        sources.remove(source)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        mediatorLiveData.observe(owner, observer)
    }

    override fun postValue(value: T) {
        super.postValue(value)
    }

    override fun hasActiveObservers(): Boolean {
        return mediatorLiveData.hasActiveObservers()
    }

    override fun hasObservers(): Boolean {
        return mediatorLiveData.hasObservers()
    }

    override fun observeForever(observer: Observer<in T>) {
        mediatorLiveData.observeForever(observer)
    }

    override fun removeObservers(owner: LifecycleOwner) {
        mediatorLiveData.removeObservers(owner)
    }

    /**
     * The superclass call updates hasData and hadNonNullData, then the mediator sends the value to
     * the observers registered on it.
     */
    override fun setValue(value: T?) {
        super.setValue(value)
        mediatorLiveData.value = value
    }

    override fun removeObserver(observer: Observer<in T>) {
        mediatorLiveData.removeObserver(observer)
    }

    override fun getValue(): T? {
        return mediatorLiveData.value
    }

    /**
     * Does not call super, so started stays false here.
     */
    override fun start() {
        sources.forEach {
            (it as? BroadcastLiveData<*>)?.start()
        }
    }

    /**
     * Each BroadcastLiveData source stops only once it has no observers left.
     */
    override fun stop() {
        sources.forEach {
            (it as? BroadcastLiveData<*>)?.stop()
        }
    }

    // {{ Only forward to the mediator when forwardOnActiveInactiveCalls is true
    override fun onInactive() {
        if (forwardOnActiveInactiveCalls) {
            mediatorLiveData.callOnInactive()
        }
    }

    override fun onActive() {
        if (forwardOnActiveInactiveCalls) {
            mediatorLiveData.callOnActive()
        }
    }
    // }}

    override fun forceRefresh() {
        // No-op
    }

}
