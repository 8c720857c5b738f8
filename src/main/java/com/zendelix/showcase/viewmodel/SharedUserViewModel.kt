/*
 * Caches one started user LiveData per view model owner. The companion picks that owner for a
 * fragment, so fragments can share their activity's instance.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserRepositoryLiveData

/**
 * Holds repeatedly used observers of the [User] object to prevent unnecessary loading.
 */
class SharedUserViewModel(application: Application) : AndroidViewModel(application) {
    private var user: UserRepositoryLiveData? = null
    fun user(): LiveData<User?> {
        // The cast is needed because user is a mutable var, so the null check alone does not smart
        // cast it.
        if (user != null) return user as UserRepositoryLiveData
        val liveData = UserRepositoryLiveData.getInstance(getApplication())
        liveData.start()
        user = liveData
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        user?.stop()
    }

    companion object {
        @JvmStatic
        fun user(fragment: Fragment): LiveData<User?> {
            // When the fragment is attached, the view model is scoped to the host activity, so
            // sibling fragments observe the same LiveData. A detached fragment falls back to its
            // own scope.
            return fragment.activity?.let {
                ViewModelProvider(it).get(SharedUserViewModel::class.java).user()
            } ?: ViewModelProvider(fragment).get(SharedUserViewModel::class.java).user()
        }
    }
}
