/*
 * Combines the shared user LiveData with a map configuration loaded by an inner LiveData, and
 * emits a UserMaps value built from both. Each user emission decides whether to force a reload, do
 * a first cached load, or do nothing, by comparing the user's membership level with the level
 * stored in private SharedPreferences. A non-null configuration is published, handed to
 * OfflineMapUtils, and then the stored level is updated. A null configuration schedules a retry on
 * the main-thread Handler. The userLoaded flag enforces the ordering: a configuration may only be
 * requested or consumed after the user source has fired.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OAMediatorLiveData
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.map.style.UserMaps
import com.zendelix.showcase.offline.OfflineMapUtils
import java.util.concurrent.TimeUnit

class UserMapsLiveData private constructor(application: Application) :
    OAMediatorLiveData<UserMaps>(application) {

    /**
     * Persists the last known user pro level.
     */
    private class UserCacheSettings(context: Context) {

        private val preferences: SharedPreferences =
            context.getSharedPreferences(USER_CACHE_SETTINGS_NAME, Context.MODE_PRIVATE)

        var lastKnownUserLevel: Int
            get() = preferences.getInt(KEY_USER_PRO_LEVEL, USER_LEVEL_UNKNOWN)
            set(level) = preferences.edit().putInt(KEY_USER_PRO_LEVEL, level).apply()

        fun clear() {
            preferences.edit().clear().apply()
        }

        companion object {
            private const val USER_CACHE_SETTINGS_NAME = "user_cache_settings"
            private const val KEY_USER_PRO_LEVEL = "user_pro_level"
            /**
             * MIN_VALUE cannot equal any level read from a user, including the -1 used for a
             * missing user, so the first user emission after a clear always takes the reload
             * branch.
             */
            private const val USER_LEVEL_UNKNOWN = Integer.MIN_VALUE
        }
    }

    /**
     * Inner class so it can read the outer userLoaded flag; the userProLevel arguments are used
     * only in log output.
     */
    private inner class MapConfigurationLiveData(val application: Application) :
        MutableLiveData<MapConfiguration>() {

        /**
         * The default caching allows cached data up to one day old (86400 seconds) with background
         * update.
         */
        fun loadConfiguration(
                cachingOptions: CachingOptions = CachingOptions.builder().maxStale(TimeUnit.DAYS.toSeconds(1).toInt()).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build(),
                userProLevel: Int) {
            checkAndThrowIfNeeded()

            Logger.debug("MapConfigurationLiveData", "loadConfiguration: userProLevel?$userProLevel")

            // Cancels the previous request on oa before starting a new one, so a newer load
            // supersedes a pending one.
            oa.cancel()

            oa.projectX().mapConfiguration(cachingOptions)
                .async(object : ResultListener<MapConfiguration?> {
                    override fun onResult(result: MapConfiguration?) {
                        Logger.debug(
                            "MapConfigurationLiveData", """loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${result != null}"""
                        )
                        // On a null result the current value is set again, which still notifies
                        // observers, so the mediator callback sees the old configuration or null
                        // and can schedule a retry.
                        value = result ?: value
                    }
                })
        }

        /**
         * Forces a fresh fetch: maxStale -1 with the UPDATE policy instead of the one-day stale
         * window.
         */
        fun reloadConfiguration(userProLevel: Int) {
            checkAndThrowIfNeeded()

            Logger.debug("MapConfigurationLiveData", "reloadConfiguration: userProLevel $userProLevel")

            loadConfiguration(
                CachingOptions.builder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build(), userProLevel
            )
        }

        private fun checkAndThrowIfNeeded() {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }
        }
    }

    private val userLiveData: UserRepositoryLiveData = UserRepositoryLiveData.getInstance(application)

    private val mapConfigurationLiveData = MapConfigurationLiveData(application)

    private val userCacheSettings = UserCacheSettings(application)

    // TODO Do we have to clear the retry count at some point?
    private var failedCounter = 0
    /**
     * Main-looper handler used only for delayed reload retries; clearing it before each new post
     * keeps at most one retry queued.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set before any load call below, so checkAndThrowIfNeeded passes on that same call.
     */
    private var userLoaded = false

    init {
        // Source 1: The user
        addSource(userLiveData) { user ->
            Logger.debug(TAG, "UserLiveData callback: userLevel:${user?.membership?.level ?: -1}")

            val lastKnownUserLevel = userCacheSettings.lastKnownUserLevel

            val currentUserLevel = user?.membership?.level ?: -1
            val developerSettings = OAApplication.getDeveloperSettings(application)

            // For example, stored level 2 and current user level 3, or a missing user (-1), cause
            // a forced reload.
            if (lastKnownUserLevel != currentUserLevel) {
                Logger.debug(
                    TAG, "UserLiveData callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel"
                )
                userLoaded = true
                mapConfigurationLiveData.reloadConfiguration(currentUserLevel)
            } else if (developerSettings != null && developerSettings.forceReload()) {
                Logger.debug(
                    TAG, "UserLiveData callback: Force reload via developer settings with user level:$currentUserLevel"
                )
                userLoaded = true
                mapConfigurationLiveData.reloadConfiguration(currentUserLevel)
            } else if (!userLoaded) {
                Logger.debug(TAG, "UserLiveData callback: !userLoaded")
                userLoaded = true
                mapConfigurationLiveData.loadConfiguration(userProLevel = currentUserLevel)
            }
        }

        // Source 2: The map configuration
        addSource(mapConfigurationLiveData) { configuration ->
            if (!userLoaded) {
                // A configuration emission before any user emission breaks the required order, so
                // it fails loudly.
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger.debug(TAG, "Configuration callback")

            if (configuration != null) {
                // A successful load cancels any pending retry.
                handler.removeCallbacksAndMessages(null)
                Logger.debug(TAG, "Configuration callback: userLoaded and configuration!=nil")

                val userMaps = UserMaps(userLiveData.value, configuration)
                value = userMaps

                val lastKnownUserLevel = userCacheSettings.lastKnownUserLevel
                val userLevel = userLiveData.value?.membership?.level ?: -1
                val currentUserLevel = userLevel
                // The new level is stored only inside this completion callback. Until it runs,
                // further user emissions still see the old level and trigger reloads.
                OfflineMapUtils.updateOfflineMaps<Void?>(
                    application, userMaps, lastKnownUserLevel, userLevel
                ) {
                    if (lastKnownUserLevel != currentUserLevel) {
                        userCacheSettings.lastKnownUserLevel = currentUserLevel
                        Logger.debug(
                            "MapConfigurationLiveData",
                            "async-callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel"
                        )
                    }
                }
            } else {
                Logger.error(TAG, "Configuration callback: failed to load mapConfiguration: nil")
                val delay: Long
                // Without network, or after 10 counted failures, retries wait 15000 ms. Otherwise
                // the counter rises and the wait is 5000 ms. For example, the eleventh failure
                // with network waits 15 s, and the counter stays at 10.
                if (!ConnectivityUtils.isNetworkAvailable(application) || failedCounter >= 10) {
                    delay = 15000
                } else {
                    failedCounter++
                    delay = 5000
                }

                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // The level is read when the retry runs, not when it is scheduled.
                    val userLevel = userLiveData.value?.membership?.level ?: -1
                    mapConfigurationLiveData.reloadConfiguration(userLevel)
                }, delay)
            }
        }
    }

    /**
     * Resets the stored level to unknown, so the next user emission forces a reload.
     */
    fun clearUserCacheSettings() {
        userCacheSettings.clear()
    }

    /**
     * The constructor is private; instances come through SingletonHolder with the Application as
     * argument.
     */
    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData) {

        private const val TAG = "UserMapsLiveData"
    }
}
