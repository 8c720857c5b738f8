package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.framework.extensions.observeOnce
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.livedata.RepositoryLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent

/**
 * Base for edit screens. Subclasses supply the repository-backed LiveData and the builder-based
 * update. initialize must run before anything that reads repositoryLiveData.
 */
abstract class EditOoiViewModel<T: OoiDetailed, V: OoiDetailedBuilder<V, T>>(application: Application): AndroidViewModel(application) {

    enum class NavigationEvent {
        CLOSE_SAVED, CLOSE_DELETED, CUSTOM_ACTION, EDIT_GEOMETRY, PREVIEW
    }

    protected lateinit var repositoryLiveData: RepositoryLiveData<T>

    private val _navigationEvent = SingleLiveEvent<NavigationEvent>()

    val navigationEvent: LiveData<NavigationEvent>
        get() = _navigationEvent

    val ooi: LiveData<T>
        get() = repositoryLiveData

    val canSave: Boolean
        get() {
            val id = repositoryLiveData.id()
            // False while the id is missing, the object is local-only, or no value has loaded yet.
            return id != null && !repositoryLiveData.isLocalOnly &&
                    repositoryLiveData.value?.isValid ?: false
        }

    val isAlreadySaved: Boolean
        get() = repositoryLiveData.isSaved

    val hadNonNullData: Boolean
        get() = repositoryLiveData.hasNonNullData()

    fun initialize(id: String?, initialArgs: Bundle?) {
        if (this::repositoryLiveData.isInitialized) {
            // Don't re-initialise if we've already been initialised..
            return
        }

        // Loading starts only on the first call. Later calls keep the first id and args.
        repositoryLiveData = createRepositoryLiveData(getApplication(), id, initialArgs).apply { load() }
    }

    protected abstract fun createRepositoryLiveData(application: Application, id: String?, initialArgs: Bundle?): RepositoryLiveData<T>

    abstract fun update(block: V.(T) -> Unit)

    open fun reload() {
        repositoryLiveData.refresh()
    }

    private fun prepareSave() {
        repositoryLiveData.value?.let { current ->
            prepareSave(current)?.let { updated ->
                repositoryLiveData.ooi = updated
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        repositoryLiveData.dispose()
    }

    fun deleteAndExit() {
        val repositoryManager = RepositoryManager.instance(getApplication())
        val baskets = repositoryManager.baskets
        val recentlyViewed = BasketsRepository.BasketId.RECENTLY_VIEWED.localId
        // The recently-viewed entry is removed first so the basket does not keep a deleted id. The
        // removal runs async and is not awaited.
        if (baskets.isContainedIn(recentlyViewed, repositoryLiveData.id())) {
            baskets.updateItems(
                recentlyViewed,
                BasketsRepository.Utils.BasketOp.REMOVE,
                repositoryLiveData.id()
            ).async(null)
        }

        // A null ooi marks the object deleted. Only an already-saved object needs that persisted
        // before closing.
        repositoryLiveData.ooi = null
        if (isAlreadySaved) {
            repositoryLiveData.saveAndThen { _navigationEvent.value = NavigationEvent.CLOSE_DELETED }
        } else {
            _navigationEvent.value = NavigationEvent.CLOSE_DELETED
        }
    }

    fun saveAndNavigate(navigationEvent: NavigationEvent, requestSync: Boolean? = null) {
        // Subclass adjustments go into the value before it is saved.
        prepareSave()
        // Without an explicit choice, only a save-and-close requests a sync
        val sync = requestSync ?: (navigationEvent == NavigationEvent.CLOSE_SAVED)
        if (isAlreadySaved) {
            repositoryLiveData.saveAndThen(sync) { this._navigationEvent.value = navigationEvent }
        } else {
            // Nothing is stored for an unsaved object, so the sync is requested directly before
            // navigating.
            if (sync) {
                val repositoryManager = RepositoryManager.instance(getApplication())
                repositoryManager.requestSync(repositoryLiveData.repositoryType())
            }
            this._navigationEvent.value = navigationEvent
        }
    }

    /**
     * Returning null leaves the current value untouched.
     */
    protected open fun prepareSave(current: T): T? {
        return null
    }

    fun addImage(image: Image) {
        repositoryLiveData.observeOnce(observer = Observer { repositoryLiveData.addImage(image) })
    }

    fun removeImage(image: Image) {
        repositoryLiveData.observeOnce(observer = Observer { repositoryLiveData.removeImage(image) })
    }

    fun updateImage(image: Image) {
        repositoryLiveData.observeOnce(observer = Observer { repositoryLiveData.updateImage(image) })
    }

    fun newImage(uri: String, callback: (Image?) -> Unit) {
        repositoryLiveData.observeOnce(observer = Observer { callback(repositoryLiveData.newImage(uri)) })
    }
}
