/*
 * Backs a personal page screen with four live data sources: the user profile, the most recently
 * modified tour or track, offline maps and an incentive banner. Each getter builds its source on
 * the first call, starts it and caches it in a nullable field, so later calls return the same
 * started object. The reload methods call forceRefresh only on sources that already exist, and
 * onCleared stops whichever sources were created. The latest-entry source loads one tour and then
 * one track, and publishes whichever was modified later; the banner source may log in to add a
 * session token to the button link.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.chainCombineOptional
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.trackrecorder.TrackingSettings

class MyPageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each field stays null until its getter runs for the first time; onCleared and the reload
     * methods rely on that null to skip sources that were never created.
     */
    private var userProfile: UserRepositoryLiveData? = null
    private var latestTour: OALiveData<OoiDetailed>? = null
    private var offlineMaps: OfflineMapsLiveData? = null
    private var viewRangerIncentiveBanner: OALiveData<ViewRangerBanner>? = null

    /**
     * Calling this repeatedly starts the source only once per view model, because later calls find
     * the field already set.
     */
    fun userProfile(): LiveData<User> {
        if (userProfile == null) {
            userProfile = UserRepositoryLiveData.getInstance(getApplication()).also {
                userProfile = it
                it.start()
            }
        }
        return userProfile!!
    }

    fun latestTour(): LiveData<OoiDetailed> {
        if (latestTour == null) {
            // These filters are the sync manager reset actions plus create, update and delete
            // broadcasts for any track and any tour, so changes to either repository are tied to
            // this source.
            val filters = arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*"),
            )

            object : OALiveData<OoiDetailed>(getApplication(), filters) {
                override fun forceRefresh() {
                    // Only one entry of each type is fetched; firstOrNull() below takes that single
                    // entry, if there is one.
                    val trackQueryBuilder = TracksRepositoryQuery.builder().count(1)
                    val tourQueryBuilder = ToursRepositoryQuery.builder().count(1)

                    // The track that is currently being recorded is left out
                    val trackingSettings = TrackingSettings(getApplication()).recordingTrackId()
                    trackingSettings?.let { trackQueryBuilder.excludeIds(it) }

                    val latestTour = RepositoryManager
                        .instance(getApplication())
                        .loadOois(tourQueryBuilder.build())
                        .transformOptional { list: List<OoiDetailed>? -> list?.firstOrNull() }

                    // The track query runs only as the second link of this chain; the listener
                    // then receives the tour and the track together as a pair, and either may be
                    // null.
                    latestTour.chainCombineOptional {
                        val latestTrack = RepositoryManager
                            .instance(getApplication())
                            .loadOois(trackQueryBuilder.build())
                            .transformOptional { list: List<OoiDetailed>? -> list?.firstOrNull() }
                        latestTrack
                    }.async(object : ResultListener<Pair<OoiDetailed?, OoiDetailed?>> {
                        override fun onResult(pair: Pair<OoiDetailed?, OoiDetailed?>?) {
                            val tour = pair?.first
                            val track = pair?.second

                            // An entry that is missing or has no last-modified timestamp counts as
                            // time 0 in the comparison below.
                            val timeTour =
                                tour?.meta?.timestamp?.lastModifiedAt?.let(TimestampUtils::millisFromIso8601Timestamp) ?: 0
                            val timeTrack =
                                track?.meta?.timestamp?.lastModifiedAt?.let(TimestampUtils::millisFromIso8601Timestamp) ?: 0

                            // A tie goes to the track. For example, a tour at 1000 ms and a track
                            // at 2000 ms publishes the track. A tour with a timestamp and no track
                            // publishes the tour. A tour without a timestamp and no track gives 0
                            // <= 0, so the null track is published.
                            value = if (timeTour <= timeTrack) track else tour
                        }
                    })
                }
            }.also {
                latestTour = it
                it.start()
            }
        }
        return latestTour!!
    }

    /**
     * Does nothing until latestTour() has been called, since the field is still null.
     */
    fun reloadLatestTour() {
        latestTour?.forceRefresh()
    }

    fun offlineMaps(): OfflineMapsLiveData {
        if (offlineMaps == null) {
            offlineMaps = OfflineMapsLiveData.getInstance(getApplication()).also {
                offlineMaps = it
                it.start()
            }
        }
        return offlineMaps!!
    }

    fun viewRangerIncentiveBanner(): LiveData<ViewRangerBanner> {
        if (viewRangerIncentiveBanner == null) {
            viewRangerIncentiveBanner = ViewRangerBannerLiveData(
                application = getApplication(),
            ).also {
                viewRangerIncentiveBanner = it
                it.start()
            }
        }
        return viewRangerIncentiveBanner!!
    }

    fun reloadViewRangerIncentiveBanner() {
        viewRangerIncentiveBanner?.forceRefresh()
    }

    /**
     * Stops only the sources whose getters were called; the others are still null.
     */
    override fun onCleared() {
        super.onCleared()
        userProfile?.stop()
        latestTour?.stop()
        offlineMaps?.stop()
        viewRangerIncentiveBanner?.stop()
    }

    /**
     * Loads the [ViewRangerBanner]. If it has a [ViewRangerBanner.getButtonUrl], an automatic
     * login is done and, on success, the session token is appended to that URL; if the login
     * fails, null is pushed instead of the banner.
     */
    class ViewRangerBannerLiveData(
        application: Application,
    ) : OALiveData<ViewRangerBanner>(application) {

        /**
         * The fetch runs asynchronously, and the value is set only later, inside
         * BannerResultListener.
         */
        override fun forceRefresh() {
            oa
                .communityX()
                .incentives()
                .viewRangerBanner()
                .async(BannerResultListener())
        }

        private inner class BannerResultListener :
            ResultListener<CommunityResult<ViewRangerBanner?>?> {

            override fun onResult(result: CommunityResult<ViewRangerBanner?>?) {
                val banner = result?.data
                // A null result, null data or a null or empty button URL publishes the banner
                // unchanged, which may be null, and skips the login.
                if (banner?.buttonUrl.isNullOrEmpty()) {
                    value = banner
                } else {
                    oa
                        .communityX()
                        .user()
                        .autoLogin()
                        .async(object : ResultListener<LoginResult?> {
                            override fun onResult(loginResult: LoginResult?) {
                                var updatedBanner: ViewRangerBanner? = null

                                // A null or unsuccessful login leaves updatedBanner null, so null
                                // is published instead of the banner without a token.
                                if (loginResult != null && loginResult.isSuccess) {
                                    val buttonUrl = Uri
                                        .parse(banner?.buttonUrl)
                                        .buildUpon()
                                        .appendQueryParameter(
                                            "token",
                                            loginResult
                                                .session
                                                ?.token
                                        )
                                        .build()
                                        .toString()

                                    // Builds a banner from the fetched one, with the tokenized URL
                                    // as its button URL.
                                    updatedBanner = banner
                                        ?.newBuilder()
                                        ?.buttonUrl(buttonUrl)
                                        ?.build()
                                }

                                // Runs on both branches of the login check, so one value is pushed
                                // for every login response.
                                value = updatedBanner
                            }
                        })
                }
            }
        }
    }
}
