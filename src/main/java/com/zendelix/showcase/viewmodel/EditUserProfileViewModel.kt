/*
 * Holds the signed-in user's profile for an edit screen. The first userProfile call obtains and
 * loads the repository live data. reload, updateData, addImage and removeImage all go through it,
 * so they do nothing before that call. onCleared disposes it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserRepositoryLiveData

class EditUserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userProfile: UserRepositoryLiveData? = null

    /**
     * Calls load only on the first call. Later calls return the cached instance without reloading.
     */
    fun userProfile(): LiveData<User> {
        userProfile?.let {
            return it
        }

        val application: Application = getApplication()

        val liveData = UserRepositoryLiveData.getInstance(application)
        liveData.load()
        userProfile = liveData

        return liveData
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

    /**
     * Returns false when userProfile has not yet been called, because the null-safe call then
     * yields null.
     */
    fun addImage(image: Image): Boolean {
        return userProfile?.addImage(image) == true
    }

    fun removeImage(image: Image): Boolean {
        return userProfile?.removeImage(image) == true
    }
}
