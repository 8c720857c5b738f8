package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.app.Application
import android.content.IntentFilter

/**
 * An abstract class used as base for a [LiveData] with history.
 *
 * @param T the data type
 *
 * @param application used to get an instance of [oa]
 * @param intentFilters filter for updates from the SDK
 */
abstract class HistoryLiveData<T>(
    application: Application,
    intentFilters: Array<IntentFilter>?
) : OALiveData<T>(application, intentFilters) {

    /**
     * Was the value changed since the last restore or finished save?
     */
    var hasMutatedValue: Boolean = false
        private set

    /**
     * Returns any saved value.
     *
     * See also [hasUnsavedValue].
     */
    protected var previousValue: T? = null
        private set

    /**
     * Set a new value, remembering the value it replaces if none is saved yet.
     */
    open fun updateValue(newData: T?) {
        hasMutatedValue = true
        // Only the first update since a restore or save is remembered, so a restore goes back past
        // several updates. A null value is never remembered, so the next update records its value
        // instead.
        if (previousValue == null) {
            previousValue = value
        }
        value = newData
    }

    /**
     * Is there a saved value?
     */
    fun hasUnsavedValue(): Boolean {
        return previousValue != null
    }

    /**
     * Restore the saved value.
     */
    fun restorePreviousValue() {
        // With nothing saved, value stays as is but the mutation flag is still cleared.
        previousValue?.let { value = it }
        hasMutatedValue = false
    }

    /**
     * Clear the saved value and mutation state.
     */
    internal open fun finishSave() {
        previousValue = null
        hasMutatedValue = false
    }
}
