/*
 * Exposes the current user as LiveData from a shared repository fetched on first access, forwards
 * reloads and edits to it, and disposes it on clear.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserRepositoryLiveData

class UserConsentPreferenceViewModel(application: Application) : AndroidViewModel(application) {

    private var userProfile: UserRepositoryLiveData? = null

    /**
     * The first call fetches the singleton and starts load; later calls return that instance, and
     * reload or updateData do nothing before it.
     */
    fun userProfile(): LiveData<User?> {
        return userProfile ?: run {
            val repo = UserRepositoryLiveData.getInstance(getApplication())
            repo.load()
            userProfile = repo
            return userProfile!!
        }
    }

    override fun onCleared() {
        super.onCleared()
        if (userProfile?.isSyncing == true) {
            userProfile?.dispose()
        }
        userProfile?.dispose()
    }

    fun reload() {
        userProfile?.refresh()
    }

    fun updateData(updatedData: User) {
        userProfile?.update(updatedData)
    }
}
