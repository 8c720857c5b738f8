/*
 * Lazily obtains and starts a user LiveData on the first getUser call, returns that same instance
 * on later calls, and stops it in onCleared. loginRequestState is mutable state that this class
 * only stores.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserRepositoryLiveData

class KnowledgePageSliderDialogViewModel(application: Application) : AndroidViewModel(application) {

    private var user: UserRepositoryLiveData? = null
    var loginRequestState: LoginRequestState = LoginRequestState.NONE

    fun getUser(): LiveData<User> {
        user?.let { return it }

        val lTmp = UserRepositoryLiveData.getInstance(getApplication())
        lTmp.start()
        this.user = lTmp
        return lTmp
    }

    /**
     * Stops the user source only if getUser created it; if getUser was never called, nothing is
     * stopped.
     */
    override fun onCleared() {
        super.onCleared()
        user?.stop()
    }

    enum class LoginRequestState {
        REQUESTED,
        REQUESTED_WITH_REDIRECT,
        NONE
    }
}
