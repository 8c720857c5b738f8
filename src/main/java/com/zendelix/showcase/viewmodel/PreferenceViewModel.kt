/*
 * Lazily builds, starts and caches one user LiveData per view model; onCleared stops it and
 * reloadUserProfile asks it to refresh.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserRepositoryLiveData

class PreferenceViewModel(application: Application) : AndroidViewModel(application) {

    private var userProfile: UserRepositoryLiveData? = null

    fun userProfile(): LiveData<User?> {
        // The field is copied to a local because Kotlin cannot smart cast a mutable var property
        // after a null check.
        val localUserProfile = userProfile
        if (localUserProfile != null) {
            return localUserProfile
        }

        val localNewInstance = UserRepositoryLiveData.getInstance(getApplication())
        localNewInstance.start()
        userProfile = localNewInstance
        return localNewInstance
    }

    override fun onCleared() {
        super.onCleared()
        userProfile?.stop()
    }

    /**
     * This does nothing until userProfile() has run once, because the field stays null until then.
     */
    fun reloadUserProfile() {
        userProfile?.refresh()
    }
}
