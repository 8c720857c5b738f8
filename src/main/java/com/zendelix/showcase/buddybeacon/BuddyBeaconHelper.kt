/*
 * Routes the user into the buddy beacon send and watch flows and builds the status text for
 * sending. Each entry point waits on a UserBarrier check (pro flag for sending, login for
 * watching), then either opens the feature screen or shows knowledge pages first. Whether those
 * pages are skipped depends on the persisted BuddyBeaconSettings enabled flag, which is set when
 * the setup screen or following list is opened. Opening the following list also asks the current
 * module's map for its controller and switches on the buddy beacon overlay through a shared
 * listener.
 */
package com.zendelix.showcase.buddybeacon

import android.app.Application
import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast
import androidx.lifecycle.Observer
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.datacollector.DataCollector
import com.zendelix.mountnpass.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingFragment
import com.zendelix.showcase.buddybeacon.follow.BuddyBeaconFollowingListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.trackrecorder.TrackingSettings
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Stateless; every entry point builds a fresh BuddyBeaconSettings from the given context instead
 * of caching one.
 */
object BuddyBeaconHelper {

    @JvmStatic
    fun buddyBeaconSendingFeatureAllowed(
        applicationContext: Application,
        allowed: (Boolean) -> Unit
    ) {
        // The callback runs once, for the first user emission. A null user or missing membership
        // reports false.
        val userLiveData = UserRepositoryLiveData.getInstance(applicationContext)
        userLiveData.observeForever(object : Observer<User?> {
            override fun onChanged(user: User?) {
                userLiveData.removeObserver(this)
                allowed(user?.membership?.isProUser == true)
            }
        })
    }

    @JvmStatic
    fun buddyBeaconSendingPrelaunchChecks(
        fragment: BaseFragment,
        buddyIds: List<String>?
    ) {
        // Both branches show the same two pages under the same dialog tag; only the last page's
        // action differs, OPEN_FEATURE for pro users and BECOME_PRO for others.
        UserBarrier.observeProFlag(fragment) { isProUser ->
            if (isProUser) {
                // A pro user who has already opened the feature once skips the knowledge pages and
                // goes straight to setup.
                if (BuddyBeaconSettings(fragment.requireContext()).isEnabled()) {
                    showBuddyBeaconSendingSetupScreen(fragment, buddyIds)
                } else {
                    AppNavigationUtils.showKnowledgePages(
                        fragment,
                        arrayOf(
                            KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.BUDDYBEACON_SEND),
                            KnowledgePageFragment.Config(
                                AppNavigationUtils.KnowledgePageName.BUDDYBEACON_VIEW,
                                KnowledgePageFragment.Action.OPEN_FEATURE
                            )
                        ).asList(),
                        "dialog_bubbybeacon_sending_knowledgepages"
                    )
                }
            } else {
                AppNavigationUtils.showKnowledgePages(
                    fragment,
                    arrayOf(
                        KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.BUDDYBEACON_SEND),
                        KnowledgePageFragment.Config(
                            AppNavigationUtils.KnowledgePageName.BUDDYBEACON_VIEW,
                            KnowledgePageFragment.Action.BECOME_PRO
                        )
                    ).asList(),
                    "dialog_bubbybeacon_sending_knowledgepages"
                )
            }
        }
    }

    @JvmStatic
    fun showBuddyBeaconSendingSetupScreen(
        fragment: BaseFragment,
        buddyIds: List<String>?
    ) {
        // Marking the feature enabled before navigating means the next prelaunch check takes the
        // direct path instead of the knowledge pages.
        BuddyBeaconSettings(fragment.requireContext()).setEnabled(true)

        fragment.fragmentNavigator.navigateTo(BuddyBeaconFollowingFragment.newInstance(buddyIds), null)
    }

    @JvmStatic
    fun buddyBeaconWatchingPrelaunchChecks(
        fragment: BaseFragment,
        url: String?
    ) {
        // A share link is followed whenever the user is logged in, even if the feature was never
        // enabled; only the no-link case looks at the enabled flag.
        UserBarrier.observeLoggedIn(fragment) { isLoggedIn ->
            if (isLoggedIn) {
                if (url != null) {
                    addBuddyToFollowingList(fragment, url)
                } else {
                    // Because the flag is already true here, passing true only writes the same
                    // value again.
                    if (BuddyBeaconSettings(fragment.requireContext()).isEnabled()) {
                        showBuddyBeaconFollowingList(fragment, knowledgePagesShown = true)
                    } else {
                        AppNavigationUtils.showKnowledgePage(
                            fragment,
                            KnowledgePageFragment.Config(
                                AppNavigationUtils.KnowledgePageName.BUDDYBEACON_VIEW,
                                KnowledgePageFragment.Action.OPEN_FEATURE
                            ),
                            "dialog_bubbybeacon_watching_knowledgepages"
                        )
                    }
                }
            } else {
                AppNavigationUtils.showLogin(fragment, true)
            }
        }
    }

    @JvmStatic
    fun addBuddyToFollowingList(
        fragment: BaseFragment,
        url: String
    ) {
        RepositoryManager.instance(fragment.requireContext()).buddyBeacon.followUsingShareLink(url)
            .async {
                // The async result can arrive after the fragment was detached, and requireContext
                // would then throw, so the result is dropped.
                if (!fragment.isAdded) return@async
                // Comparing with true treats a null result the same as false, so both show the
                // revoked-link message.
                if (it == true) {
                    // A buddy beacon sync is requested before the list opens, so the repository is
                    // refreshed after the new follow.
                    RepositoryManager.instance(fragment.context).requestSync(Repository.Type.BUDDY_BEACON)

                    // False leaves the enabled flag as it is, so following by link does not count
                    // as having seen the knowledge pages.
                    showBuddyBeaconFollowingList(fragment, knowledgePagesShown = false)
                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.requireContext().getString(R.string.buddybeacon_share_link_revoked),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
    }

    /**
     * The overlay request uses safe calls, so nothing happens if the current module is not a
     * ModuleFragment or has no map control.
     */
    @JvmStatic
    fun showBuddyBeaconFollowingList(
        fragment: BaseFragment,
        knowledgePagesShown: Boolean
    ) {
        (fragment.fragmentNavigator.currentModule as? ModuleFragment)?.mapControl?.fetchMapBox(
            BuddyBeaconOverlayCallback
        )

        if (knowledgePagesShown) {
            BuddyBeaconSettings(fragment.requireContext()).setEnabled(true)
        }

        // Called from the list itself, this skips navigation so a second copy of the list is not
        // pushed.
        if (fragment !is BuddyBeaconFollowingListFragment) {
            fragment.fragmentNavigator.navigateTo(
                BuddyBeaconFollowingListFragment.newInstance(),
                null
            )
        }
    }

    /** Returns a user-facing message describing the current buddy beacon sending status. */
    fun getBuddyBeaconSendingStatusMessage(
        context: Context,
        lastBeaconSentAt: Long
    ): String {
        // A value of zero or less means no beacon was sent, and the message then comes from the
        // settings.
        return if (lastBeaconSentAt > 0) {
            val secondsSinceLastBeacon = TimeUnit.MILLISECONDS.toSeconds(
                System.currentTimeMillis() - lastBeaconSentAt
            )

            // toSeconds truncates, so 10999 ms elapsed gives 10 s, which is "just now"; 45000 ms
            // gives 45, the one-minute text; 61000 ms gives 61, which shows the clock time.
            if (0 <= secondsSinceLastBeacon && 10 >= secondsSinceLastBeacon) {
                context.getString(R.string.buddybeacon_alert_message_just_now)
            } else if (11 <= secondsSinceLastBeacon && 60 >= secondsSinceLastBeacon) {
                context.getString(R.string.buddybeacon_alert_message_one_minute)
            } else {
                // A timestamp in the future gives a negative elapsed value, which also reaches
                // this branch and shows its clock time; the format follows the device's 12/24-hour
                // setting.
                val dateFormat = DateFormat.getTimeFormat(context)
                PlaceholderFormatter.from(
                    context,
                    R.string.buddybeacon_alert_message_last_seen
                ).valueParam(
                    dateFormat.format(Date(lastBeaconSentAt))
                ).format()
            }
        } else if (BuddyBeaconSettings(context).getMode() === BuddyBeaconSettings.Mode.AUTO && TrackingSettings(
                context
            ).state !== DataCollector.State.STARTED
        ) {
            // In AUTO mode, when tracking is not started, the message explains that beacons are
            // only sent while tracking.
            context.getString(R.string.buddybeacon_alert_message_while_tracking)
        } else if (!BuddyBeaconSettings(context).isBeaconActive()) {
            context.getString(R.string.buddybeacon_alert_message_not_sending)
        } else {
            // Reached only when the beacon is active and nothing has been sent yet.
            context.getString(R.string.buddybeacon_alert_message_not_sent)
        }
    }

    /**
     * A single stateless listener is reused for every fetchMapBox call, so no new object is
     * allocated per request.
     */
    private object BuddyBeaconOverlayCallback : ResultListener<MapBoxFragment.MapBoxController> {

        /**
         * If the map controller is unavailable, a null result is ignored and the overlay stays as
         * it was.
         */
        override fun onResult(mapInteraction: MapBoxFragment.MapBoxController?) { mapInteraction ?: return
            setBuddyBeaconOverlayEnabled(mapInteraction)
        }

        fun setBuddyBeaconOverlayEnabled(mapInteraction: MapBoxFragment.MapBoxController) {
            mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
        }
    }
}
