/*
 * Turns navigation progress into spoken guidance: notices when the user leaves, stays far from,
 * reverses on or rejoins the route, a start announcement, and instructions spoken before and at
 * each crossing. Of the listener callbacks, only route changes, route-course updates and GPS
 * signal changes do anything. Three sets record what has been spoken, so each notice or crossing
 * is announced once. A route change empties them, and each course update first re-arms notices
 * whose condition has ended. A Handler holds delayed at-crossing speech, which every course
 * update, route change and release cancels.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatter.Formatter
import com.zendelix.format.OutputFormat
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
import com.zendelix.navigation.NavigationUtils.MetaTextKey.BESIDE_THE_TRACK
import com.zendelix.navigation.NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
import com.zendelix.navigation.NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK
import com.zendelix.navigation.NavigationUtils.MetaTextKey.WRONG_DIRECTION
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackingSettings
import kotlin.math.abs
import kotlin.math.max

class TTSRouteCourseHandler(val context: Context) : DataCollector.Listener, RouteCourseManager.Listener {

    private val tts = TTS(context)
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so delayed speakAt
     * calls run on that thread.
     */
    private val speakAtHandler = Handler()

    private val formatter = Formatter.create(context)

    private var trackingSettings = TrackingSettings(context)

    /**
     * Feature indices of crossings whose at-crossing text is spoken or deliberately skipped; a
     * scheduled but not yet fired announcement is not recorded here.
     */
    private val announcedAtCrossings = mutableSetOf<Int>()
    private val announcedBeforeCrossings = mutableSetOf<Int>()
    /**
     * Holds MetaTextKey raw values plus ANNOUNCEMENT_START; a key's presence blocks that notice
     * until clearPreviousAnnouncements or onRouteChanged removes it.
     */
    private val announcedNotices = mutableSetOf<String>()

    fun initialize() {
        tts.initialize()
    }

    fun release() {
        tts.shutdown()

        // Passing null removes every pending callback, so no queued speakAt fires after the speech
        // engine is shut down.
        speakAtHandler.removeCallbacksAndMessages(null)
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // We're not interested in this.
    }

    override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
        // We're not interested in this.
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // We're not interested in this.
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // We're not interested in this.
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // With navigation disabled the sets are kept and pending callbacks stay queued.
        if (!NavigationHelper.isNavigationEnabled(context)) {
            return
        }

        // This also drops ANNOUNCEMENT_START, so the start announcement can play again for the new
        // route.
        announcedNotices.clear()
        announcedBeforeCrossings.clear()
        announcedAtCrossings.clear()

        speakAtHandler.removeCallbacksAndMessages(null)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Runs before the speech checks, so notice state keeps following the course even while
        // speech is off.
        clearPreviousAnnouncements(routeCourse)

        // Any at-crossing speech scheduled by the previous update is dropped; the code below
        // reschedules it from fresh timing.
        speakAtHandler.removeCallbacksAndMessages(null)

        if (!trackingSettings.isSpeechEnabled()) {
            return
        }

        if (!trackingSettings.isNavigationSpeechEnabled()) {
            return
        }

        val nextCrossing = routeCourse.nextCrossing(OutputChannel.SPEECH)

        // The notice checks below are ordered, and the first that speaks returns, skipping
        // crossing guidance for this update.
        if (routeCourse.wasEverOnRouteBefore) {
            if (routeCourse.previousMatchWasOnRoute && routeCourse.onRoute.not() && announcedNotices.contains(BESIDE_THE_TRACK.rawValue).not()) {
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, BESIDE_THE_TRACK))
                announceDirectionToTrack(routeCourse)

                announcedNotices.add(BESIDE_THE_TRACK.rawValue)
                return
            }

            // Escalation after the beside-the-track notice: once off the route for over 15000 ms,
            // a further notice and direction hint play.
            if (routeCourse.onRoute.not() && routeCourse.offRouteMillis > 15000L && announcedNotices.contains(FAR_OFF_THE_TRACK.rawValue).not()) {
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, FAR_OFF_THE_TRACK))
                announceDirectionToTrack(routeCourse)

                announcedNotices.add(FAR_OFF_THE_TRACK.rawValue)
                return
            }

            // This branch returns even when back-on-track was already spoken, so no crossing
            // guidance runs on the update that rejoins the route.
            if (routeCourse.previousMatchWasOnRoute.not() && routeCourse.onRoute) {
                if (announcedNotices.contains(BACK_ON_THE_TRACK.rawValue).not()) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, BACK_ON_THE_TRACK))

                    announcedNotices.add(BACK_ON_THE_TRACK.rawValue)
                }

                // Make sure that we don't announce a crossing that's too close when we're back on the track again.
                nextCrossing?.let {
                    // A crossing already close enough for its at-crossing text is marked in both
                    // sets, so neither of its instructions plays.
                    if (routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                        announcedAtCrossings.add(nextCrossing.featureIndex)
                        announcedBeforeCrossings.add(nextCrossing.featureIndex)
                    }
                }

                return
            }

            if (routeCourse.wrongDirection && announcedNotices.contains(WRONG_DIRECTION.rawValue).not()) {
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, WRONG_DIRECTION))

                announcedNotices.add(WRONG_DIRECTION.rawValue)
                return
            }

            // Covers turning around while still on the route; the off-route case is handled above.
            if (routeCourse.previousMatchWasWrongDirection && routeCourse.wrongDirection.not() && announcedNotices.contains(BACK_ON_THE_TRACK.rawValue).not()) {
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, BACK_ON_THE_TRACK))

                announcedNotices.add(BACK_ON_THE_TRACK.rawValue)
                return
            }
        } else {
            // Route start announcement

            if (announcedNotices.contains(ANNOUNCEMENT_START).not()) {
                // Only reached while the user has never been on the route.
                tts.speak(R.string.navigation_lets_go)

                routeCourse.startCrossing?.let { crossing ->
                    var distance = crossing.distance

                    // For example, a start crossing 60 m along plus 70 m to the route gives 130 m,
                    // too far for the at-crossing text.
                    if (routeCourse.onRoute.not()) {
                        // When off the route, the distance to the route is added to the distance to the start.
                        distance += routeCourse.locationMatch.distanceToRoute
                    }

                    val speech = crossing.crossing.announcement.speech

                    if (distance <= 100f && speech?.atCrossing != null) {
                        tts.speak(speech.atCrossing)

                        speech.afterCrossing?.let {
                            tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, CLAUSE_LINKAGE))
                            tts.speak(it)
                        }
                    } else if (routeCourse.onRoute.not()) {
                        // Off route, this difference equals the crossing's own distance, so the
                        // start is announced with the total distance only when the start crossing
                        // lies within 100 m of the matched point. Example: 40 m plus 300 m gives
                        // 340 m spoken; otherwise only the distance to the route is spoken.
                        if (abs(distance - routeCourse.locationMatch.distanceToRoute) < 100f) {
                            val distanceText = NavigationUtils.formatDistance(formatter, distance, 50.0)
                            val directionToRoute = routeCourse.directionToRoute

                            // Falls back to the template without a compass direction when
                            // directionToRoute is null.
                            tts.speak(directionToRoute?.let {
                                PlaceholderFormatter.from(context, R.string.navigation_start_announcement_with_compass_direction)
                                    .valueParam(distanceText)
                                    .compassDirectionParam(formatter.directionFormatter.value(it).formatCompassDirection(OutputFormat.ACCESSIBILITY_LABEL))
                                    .format()
                            }
                                ?: PlaceholderFormatter.from(context, R.string.navigation_start_announcement)
                                    .valueParam(distanceText)
                                    .format())
                        } else {
                            val distanceText = NavigationUtils.formatDistance(formatter, routeCourse.locationMatch.distanceToRoute, 50.0)
                            val directionToRoute = routeCourse.directionToRoute

                            tts.speak(directionToRoute?.let {
                                PlaceholderFormatter.from(context, R.string.navigation_off_route_announcement_with_compass_direction)
                                    .valueParam(distanceText)
                                    .compassDirectionParam(formatter.directionFormatter.value(it).formatCompassDirection(OutputFormat.ACCESSIBILITY_LABEL))
                                    .format()
                            }
                                ?: PlaceholderFormatter.from(context, R.string.navigation_off_route_announcement)
                                    .valueParam(distanceText)
                                    .format())
                        }
                    }

                    // The start crossing is marked even when nothing was said about it, so its
                    // instructions are never spoken later.
                    announcedBeforeCrossings.add(crossing.featureIndex)
                    announcedAtCrossings.add(crossing.featureIndex)
                }

                // Set even when there is no start crossing, so this branch runs once per route.
                announcedNotices.add(ANNOUNCEMENT_START)
            }
        }

        // Reached after the start branch or when no notice returned above; crossings are only
        // announced on the route and in the right direction.
        if (routeCourse.onRoute && routeCourse.wrongDirection.not()) {
            // Tracks on the route

            if (nextCrossing?.crossing?.announcement?.speech != null) {
                // Because the index is only recorded when speakAt runs, each update before then
                // cancels and reschedules with a new estimate.
                if (announcedAtCrossings.contains(nextCrossing.featureIndex).not()) {
                    val millis = routeCourse.approximatedMillisTo(nextCrossing)

                    // Speech starts 3500 ms early. For 8000 ms it is posted after 4500 ms; for
                    // 2000 ms max clamps the delay to 0. Estimates of 10000 ms or more, or none,
                    // fall back to shouldAnnounceAtCrossing.
                    if (millis != null && millis < 10000L) {
                        // We don't announce the crossing in exactly (!) millis, we subtract 3.5 seconds from `millis`.
                        speakAtHandler.postDelayed({
                            speakAt(nextCrossing, routeCourse)
                        }, max(0L, millis - 3500L))
                    } else if (routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                        speakAt(nextCrossing, routeCourse)
                    }
                }

                // Checked independently of the at-crossing logic, so both can happen in one
                // update.
                if (announcedBeforeCrossings.contains(nextCrossing.featureIndex).not() && routeCourse.shouldAnnounceBeforeCrossing(nextCrossing)) {
                    nextCrossing.crossing.announcement.speech?.beforeCrossing?.let {
                        // If formatting gives null the crossing is not recorded and the next
                        // update tries again.
                        NavigationUtils.formatTextWithDistanceValue(formatter, it, nextCrossing.distance.toDouble())?.let { announcement ->
                            tts.speak(announcement)
                            announcedBeforeCrossings.add(nextCrossing.featureIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * A delayed call re-checks isSpeechEnabled when it fires, but not isNavigationSpeechEnabled.
     */
    private fun speakAt(nextCrossing: RouteCourse.RouteCrossing, routeCourse: RouteCourse) {
        if (!trackingSettings.isSpeechEnabled()) {
            return
        }

        // Recorded before speaking, so a crossing without speech data is also treated as
        // announced.
        announcedAtCrossings.add(nextCrossing.featureIndex)

        nextCrossing.crossing.announcement.speech?.let {
            tts.speak(it.atCrossing)

            it.afterCrossing?.let { text ->
                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, CLAUSE_LINKAGE))
                tts.speak(text)
            }
        }
    }

    /**
     * Unlike course updates, these messages depend only on isSpeechEnabled, not on navigation or
     * navigation speech settings.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        if (trackingSettings.isSpeechEnabled().not()) {
            return
        }

        if (gpsSignalMissing.not()) {
            tts.speak(R.string.tracking_gps_available)
        } else {
            if (gpsEnabled) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }

    private fun announceDirectionToTrack(routeCourse: RouteCourse) {
        if (trackingSettings.isSpeechEnabled().not()) {
            return
        }

        // Without a bearing on the raw location the user's heading is unknown, so no relative
        // direction is given.
        if (routeCourse.onRoute.not() && routeCourse.locationMatch.rawLocation.hasBearing()) {
            routeCourse.directionToRoute?.let { directionToRoute ->
                val northBearing = directionToRoute - routeCourse.locationMatch.rawLocation.trueNorthBearing
                val distance = routeCourse.locationMatch.distanceToRoute.toDouble()

                val key = NavigationUtils.getMetaTextKeyFromAngle(northBearing)
                val announcement = NavigationUtils.getMetaText(context, routeCourse.route, key)

                // Nothing is spoken if the text cannot be formatted with the distance.
                NavigationUtils.formatTextWithDistanceValue(formatter, announcement, distance)?.let {
                    tts.speak(it)
                }
            }
        }
    }

    /**
     * Re-arms notices whose condition has ended: heading the wrong way allows back-on-track again,
     * heading right allows a new wrong-direction notice, being on route allows the off-track
     * notices, being off route allows back-on-track.
     */
    private fun clearPreviousAnnouncements(routeCourse: RouteCourse) {
        if (routeCourse.wrongDirection) {
            announcedNotices.remove(BACK_ON_THE_TRACK.rawValue)
        } else {
            announcedNotices.remove(WRONG_DIRECTION.rawValue)
        }
        if (routeCourse.onRoute) {
            announcedNotices.remove(BESIDE_THE_TRACK.rawValue)
            announcedNotices.remove(FAR_OFF_THE_TRACK.rawValue)
        } else {
            announcedNotices.remove(BACK_ON_THE_TRACK.rawValue)
        }
    }

    companion object {
        /**
         * Stored in announcedNotices beside MetaTextKey raw values, so it must differ from each of
         * them.
         */
        const val ANNOUNCEMENT_START = "announcement_start"
    }

}
