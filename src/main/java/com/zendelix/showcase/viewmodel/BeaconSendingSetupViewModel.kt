/*
 * Holds the buddy-beacon share link and follower list for a setup screen, each as read-only
 * LiveData backed by a private mutable value. Construction creates the SDK client and starts two
 * asynchronous fetches that fill both values. The public methods request, revoke, add or remove,
 * and write each server answer back into the same LiveData, so observers always see the latest
 * result. A successful removal triggers a fresh follower fetch that bypasses the cache, and
 * onCleared cancels the client's outstanding work.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.community.CommunityResult

class BeaconSendingSetupViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single SDK client shared by every request in this class; cancelled in onCleared.
     */
    private val oa: OAX
    private var _shareLink: MutableLiveData<String?>
    val shareLink: LiveData<String?> get() = _shareLink
    private var _followersList: MutableLiveData<List<Buddy>?>
    val followersList: LiveData<List<Buddy>?> get() = _followersList

    init {
        oa = OAX(application)
        _shareLink = MutableLiveData(null)
        _followersList = MutableLiveData(null)
        // The two initial fetches run independently and each callback sets only its own LiveData;
        // a null result or null data leaves that value null.
        oa.buddyBeacon().fetchShareLink().async(object : ResultListener<CommunityResult<String?>> {
            override fun onResult(result: CommunityResult<String?>?) {
                _shareLink.value = result?.data
            }
        })
        oa.buddyBeacon().fetchFollowersList().async(object : ResultListener<CommunityResult<List<Buddy>?>> {
            override fun onResult(result: CommunityResult<List<Buddy>?>?) {
                _followersList.value = result?.data
            }
        })
    }

    fun requestShareLink() {
        oa.buddyBeacon().requestShareLink().async(object : ResultListener<CommunityResult<String?>> {
            override fun onResult(result: CommunityResult<String?>?) {
                // A newly requested link replaces the current value, just as the initial fetch
                // does.
                _shareLink.value = result?.data
            }
        })
    }

    fun revokeShareLink() {
        oa.buddyBeacon().revokeShareLink().async(object : ResultListener<CommunityResult<Boolean?>> {
            override fun onResult(result: CommunityResult<Boolean?>?) {
                // Only an explicit true clears the link; false, null data or a null result goes to
                // the toast and keeps the current link.
                if (result?.data == true) {
                    _shareLink.value = null
                } else {
                    Toast.makeText(getApplication(), "${result?.error ?: null}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list returns before any SDK call, so the followers LiveData is left unchanged.
        if (userIds.isEmpty()) {
            return
        }
        oa.buddyBeacon().addFollowers(userIds).async(object : ResultListener<CommunityResult<List<Buddy>?>> {
            override fun onResult(result: CommunityResult<List<Buddy>?>?) {
                // The returned list replaces the whole stored list rather than being merged with
                // it.
                _followersList.value = result?.data
            }
        })
    }

    fun removeFollowers(userIds: List<String>) {
        if (userIds.isEmpty()) {
            return
        }
        oa.buddyBeacon().removeFollowers(userIds).async(object : ResultListener<CommunityResult<Boolean?>> {
            override fun onResult(result: CommunityResult<Boolean?>?) {
                // Removal reports only a Boolean, so the list is fetched again after success; on
                // any other result the old list stays.
                if (result?.data == true) {
                    // Refresh the followers list, bypassing the cache
                    val options = CachingOptions.builder()
                        .policy(CachingOptions.Policy.UPDATE)
                        .build()
                    oa.buddyBeacon().fetchFollowersList(options).async(object : ResultListener<CommunityResult<List<Buddy>?>> {
                        override fun onResult(result: CommunityResult<List<Buddy>?>?) {
                            _followersList.value = result?.data
                        }
                    })
                }
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        // Stops pending SDK requests so their callbacks cannot write to this view model's LiveData
        // after it is cleared.
        oa.cancel()
    }

}
