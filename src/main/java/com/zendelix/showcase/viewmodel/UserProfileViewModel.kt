/*
 * Supplies a user profile as LiveData, choosing a repository-backed source for the default local
 * id and a detailed-object source for any other id. The first call creates and starts the source
 * and keeps it in _userProfile. Later calls return that same source whatever id they pass. reload
 * forces a refresh on it, and onCleared stops it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.OoiDetailedLiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import com.zendelix.showcase.livedata.UserRepositoryLiveData

/**
 * ViewModel for [User].
 *
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {
    private var _userProfile: OALiveData<User>? = null

    fun userProfile(id: String): LiveData<User> {
        // Once a source exists it is returned for any id, so a second call with a different id
        // still gets the first profile.
        _userProfile?.let {
            return it
        }

        val data: OALiveData<User>
        if (id == UserProfileRepository.userProfileDefaultLocalId()) {
            data = UserRepositoryLiveData.getInstance(getApplication())
            data.start()
            _userProfile = data
        } else {
            val detailedLiveData = OoiDetailedLiveData(
                getApplication(),
                id,
                OoiType.USER
            )
            val liveData = ReceiverMediatorLiveData<User>(getApplication())
            // The detailed source is not typed as User, so `as? User` posts null for any value
            // that is not a User.
            liveData.addSource(detailedLiveData) { user -> liveData.value = user as? User }
            liveData.start()
            _userProfile = liveData
            data = liveData
        }

        return data
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the source started in userProfile; if userProfile was never called there is
        // nothing to stop.
        _userProfile?.stop()
    }

    fun reload() {
        _userProfile?.forceRefresh()
    }
}
