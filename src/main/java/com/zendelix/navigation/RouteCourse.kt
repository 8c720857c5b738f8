/*
 * RouteCourse measures where a matched location stands on a route of GeoJSON features. The
 * constructor works out the finish crossing, the remaining, total and covered distances, an
 * estimated remaining time, the start crossing and, when off route, the bearing back to the route.
 * Later calls to nextCrossing and crossingAfterNext scan the features after the matched feature
 * for crossing features. They measure each one's path distance from the matched location, starting
 * with the rest of the current feature. The announcement checks turn that distance into an
 * estimated time against the threshold constants and fall back to raw distance when no speed is
 * usable. The on-route and wrong-direction getters read straight from locationMatch.
 */
package com.zendelix.navigation

import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Calculates various properties driven by a new location in regard to a given route.
 */
public class RouteCourse(
    public val route: GeoJsonFeatureCollection,
    public val locationMatch: LocationMatch,
    public val state: DataCollector.State,
    public val dataCollectorBundle: DataCollectorBundle,
) {

    /**
     * Path distance to the finish crossing, or 0 when there is no finish crossing, so
     * coveredDistance then equals routeDistance.
     */
    public val remainingDistance: Float
    public val routeDistance: Float
    public val coveredDistance: Float
    public val finishCrossing: RouteCrossing?
    public val remainingTimeMillis: Long?
    public val startCrossing: RouteCrossing?
    public val directionToRoute: Float?

    public val onRoute: Boolean
        get() = locationMatch.onRoute

    public val onRouteMillis: Long
        get() = locationMatch.onRouteMillis

    public val offRouteMillis: Long
        get() = locationMatch.offRouteMillis

    public val wasEverOnRouteBefore: Boolean
        get() = locationMatch.wasEverOnRouteBefore

    public val previousMatchWasOnRoute: Boolean
        get() = locationMatch.previousMatchWasOnRoute

    public val previousMatchWasWrongDirection: Boolean
        get() = locationMatch.previousMatchWasWrongDirection

    /**
     * True only when the location is on route, a finish crossing exists and that crossing passes
     * the immediate-announcement check.
     */
    public val finishReached: Boolean
        get() {
            if (onRoute) {
                finishCrossing?.let { finish -> return shouldAnnounceAtCrossing(finish) }
            }
            return false
        }

    public val wrongDirection: Boolean
        get() = locationMatch.wrongDirection

    public val wrongDirectionMillis: Long
        get() = locationMatch.wrongDirectionMillis

    public fun nextCrossing(outputChannel: OutputChannel? = null): RouteCrossing? {
        return findNextCrossing(route = route, locationMatch = locationMatch, outputChannel = outputChannel)
    }

    /**
     * Returns null when there is no next crossing. The second search starts after the next
     * crossing's feature but still measures distance from the current matched position.
     */
    public fun crossingAfterNext(outputChannel: OutputChannel? = null): RouteCrossing? {
        return findNextCrossing(route = route, locationMatch = locationMatch, outputChannel = outputChannel)
            ?.let { nextCrossing ->
                findNextCrossing(route = route, locationMatch = locationMatch, startFeatureIndex = nextCrossing.featureIndex, outputChannel = outputChannel)
            }
    }

    /**
     * An explicit speed is used as given; otherwise current and average speed are blended with the
     * default weight of 2. The result is null when the speed is NaN or not positive.
     */
    public fun approximatedMillisTo(routeCrossing: RouteCrossing, speed: Double? = null): Long? {
        val approximatedSpeed = speed
            ?: approximatedSpeed(
                currentSpeed = dataCollectorBundle.currentSpeed,
                averageSpeed = dataCollectorBundle.averageSpeed
            )
        return approximatedMillisFor(routeCrossing.distance, approximatedSpeed)
    }

    public fun shouldAnnounceAtCrossing(
        routeCrossing: RouteCrossing
    ): Boolean {
        // The inner return leaves the function, so the distance fallback runs only when no time
        // estimate exists. Example: a distance of 30 at speed 10 gives 3000 ms, which is within
        // 3500, so this returns true.
        return approximatedMillisTo(routeCrossing)?.let { millis ->
            return millis <= IMMEDIATE_ANNOUNCEMENT_TIME
        } ?: (routeCrossing.distance <= IMMEDIATE_ANNOUNCEMENT_DISTANCE)
    }

    public fun shouldAnnounceBeforeCrossing(
        routeCrossing: RouteCrossing
    ): Boolean {
        // The crossing must fall inside a 10 to 15 second window. Example: a distance of 120 at
        // speed 10 gives 12000 ms, so this returns true. Without a speed, the distance must lie
        // between 50 and 80.
        approximatedMillisTo(routeCrossing)?.let { millis ->
            return PRE_ANNOUNCEMENT_MIN_TIME <= millis && PRE_ANNOUNCEMENT_MAX_TIME >= millis
        } ?: return (routeCrossing.distance >= PRE_ANNOUNCEMENT_MIN_DISTANCE && routeCrossing.distance <= PRE_ANNOUNCEMENT_MAX_DISTANCE)
    }

    /**
     * Order matters here: remainingDistance needs finishCrossing, and coveredDistance needs both
     * lengths. With a weight of 0 the speed is the average speed whenever both speeds are valid.
     */
    init {
        finishCrossing = findFinishCrossing(route, locationMatch)
        remainingDistance = finishCrossing?.distance ?: 0f
        routeDistance = GeoJsonUtils.length(route).toFloat()
        coveredDistance = routeDistance - remainingDistance

        remainingTimeMillis = calculateRemainingTime(
            totalDistance = routeDistance,
            coveredDistance = coveredDistance,
            remainingDistance = remainingDistance,
            defaultSpeed = NavigationUtils.getDefaultSpeed(route),
            approximatedSpeed = approximatedSpeed(
                currentSpeed = dataCollectorBundle.currentSpeed,
                averageSpeed = dataCollectorBundle.averageSpeed,
                currentSpeedWeight = 0f
            )
        )
        // The start crossing is the first crossing feature anywhere in the route, and its distance
        // is the covered distance rather than a path measurement.
        startCrossing = findStartCrossing(
            route = route,
            distance = coveredDistance
        )
        // Bearing from the raw fix to its matched point on the route, set only while off route.
        directionToRoute = when {
            !onRoute -> locationMatch.rawLocation.bearingTo(locationMatch.matchedLocation)
            else -> null
        }
    }

    public class RouteCrossing internal constructor(
        public val distance: Float,
        public val featureIndex: Int,
        public val crossing: Crossing,
    )

    public companion object {

        /**
         * Falls back to averageSpeed, which may itself be invalid, when the current speed is NaN
         * or not positive. When both are valid, the result is a weighted mean. Example: current
         * 12, average 6 and weight 2 give (24 + 6) / 3 = 10.
         */
        private fun approximatedSpeed(currentSpeed: Double, averageSpeed: Double, currentSpeedWeight: Float = 2f): Double {
            var speed = currentSpeed
            if (currentSpeed.isNaN() || currentSpeed <= 0.0) {
                speed = averageSpeed
            }
            if (!currentSpeed.isNaN() && currentSpeed > 0 && !averageSpeed.isNaN() && averageSpeed > 0) {
                speed = currentSpeedWeight.toDouble().let { weight ->
                    ((currentSpeed * weight) + averageSpeed) / (weight + 1.0)
                }
            }
            return speed
        }

        @Suppress("ComplexCondition")
        private fun calculateRemainingTime(
            totalDistance: Float,
            coveredDistance: Float,
            remainingDistance: Float,
            defaultSpeed: Double?,
            approximatedSpeed: Double
        ): Long? {
            // Blends the speeds by route progress: the default speed weighs by the remaining
            // fraction and the measured speed by the covered fraction. Example: total 1000,
            // covered 250, default 10 and measured 14 give 0.75 × 10 + 0.25 × 14 = 11, and 750 /
            // 11 gives 68000 ms.
            return if (defaultSpeed?.isNaN() == false && defaultSpeed > 0 &&
                approximatedSpeed.isNaN() == false && approximatedSpeed > 0
            ) {
                approximatedMillisFor(
                    distance = remainingDistance,
                    speed = (remainingDistance / totalDistance) * defaultSpeed + (coveredDistance / totalDistance) * approximatedSpeed
                )
            } else if (defaultSpeed?.isNaN() == false && defaultSpeed > 0) {
                approximatedMillisFor(
                    distance = remainingDistance,
                    speed = defaultSpeed
                )
            } else {
                approximatedMillisFor(
                    distance = remainingDistance,
                    speed = approximatedSpeed
                )
            }
        }

        /**
         * Truncates to whole seconds before scaling. Example: a distance of 95 at speed 10 gives
         * 9.5, which becomes 9 and then 9000 ms.
         */
        private fun approximatedMillisFor(distance: Float, speed: Double): Long? {
            return if (speed.isNaN() || speed <= 0) null else {
                (distance / speed).toLong() * 1000
            }
        }

        /**
         * Returns the matched point followed by the matched feature's coordinates after
         * locationIndex. A missing locationIndex counts as 0, and a missing featureIndex gives an
         * empty list.
         */
        private fun remainingFeatureCoordinates(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): List<ApiLocation> {
            return locationMatch.featureIndex?.let { matchedFeatureIndex ->
                val matchedLocation = locationMatch.matchedLocation.asApiLocation()
                val feature = route.features[matchedFeatureIndex]
                val locationIndex = locationMatch.locationIndex ?: 0
                val coordinates = feature.joinedCoordinates()
                // When locationIndex is at or past the last coordinate, only the matched point
                // remains.
                return if ((locationIndex + 1) >= coordinates.size) listOf(matchedLocation) else listOf(matchedLocation).plus(coordinates.subList((locationIndex + 1), coordinates.size))
            } ?: emptyList()
        }

        /**
         * Length of the polyline through the given coordinates, measured with the same
         * GeoJsonUtils.length used for the whole route.
         */
        private val pathDistance =
            { coordinates: List<ApiLocation> -> GeoJsonUtils.length(LineString.builder().coordinates(coordinates).build()).toFloat() }

        private fun findStartCrossing(route: GeoJsonFeatureCollection, distance: Float): RouteCrossing? {
            // Ignores output channel and sign code, and returns null when no feature qualifies or
            // its properties do not map to a Crossing.
            val crossingFeatureIndex = route.features.indexOfFirst { NavigationUtils.isCrossingFeature(it) }.takeIf { it != -1 } ?: return null

            val feature = route.features[crossingFeatureIndex]

            val crossing = ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties, Crossing::class.java) ?: return null

            return RouteCrossing(distance, crossingFeatureIndex, crossing)
        }

        private fun findFinishCrossing(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): RouteCrossing? {
            return findNextCrossing(
                route = route,
                locationMatch = locationMatch,
                signCode = Sign.Code.FINISH
            )
        }

        /**
         * Returns null when startFeatureIndex is null, lies past the last feature or lies before
         * the matched feature. It also returns null when no qualifying crossing follows, or when
         * the crossing's properties do not convert.
         */
        private fun findNextCrossing(
            route: GeoJsonFeatureCollection,
            locationMatch: LocationMatch,
            startFeatureIndex: Int? = locationMatch.featureIndex,
            outputChannel: OutputChannel? = null,
            signCode: Sign.Code? = null
        ): RouteCrossing? {
            var nextCrossing: RouteCrossing? = null

            startFeatureIndex?.let { index ->
                if (index < route.features.size && index >= (locationMatch.featureIndex ?: 0)) {
                    // The search begins after startFeatureIndex, so the sublist position is
                    // shifted back by index + 1. Example: with index 3, sublist position 2 becomes
                    // route feature 6.
                    val nextFeatureCrossingIndex = route.features.subList(index + 1, route.features.size)
                        .indexOfFirst { NavigationUtils.isCrossingFeature(it, outputChannel, signCode) }
                        .takeIf { it != -1 }
                        ?.let { it + 1 + index }
                        ?: return null

                    val crossingFeature = route.features[nextFeatureCrossingIndex]

                    ObjectMappers.getSharedValidatingMapper().convertValue(crossingFeature.properties, Crossing::class.java)?.let { crossing ->
                        // Final calculation needs all features merged but the "current" one
                        val featuresUntilCrossing = route.features.subList((locationMatch.featureIndex ?: index) + 1, nextFeatureCrossingIndex)
                        val featuresUntilCrossingCoordinates = GeoJsonUtils.merge(featuresUntilCrossing).joinedCoordinates()
                        // Distance is measured from the matched location along every feature
                        // after it, not from startFeatureIndex, so the crossing after next is
                        // measured from the current position too.
                        var weightedCoordinates = remainingFeatureCoordinates(route, locationMatch) + featuresUntilCrossingCoordinates
                        // Drop trailing coordinates lying within one metre of the crossing point
                        crossingFeature.point?.let { crossingPoint ->
                            val previousCoordinate = weightedCoordinates.indexOfLast { crossingPoint.distanceTo(it) >= 1 }
                            // If every coordinate lies within one metre of the crossing, the path
                            // keeps only the crossing point appended below.
                            weightedCoordinates = if (previousCoordinate != -1) {
                                weightedCoordinates.subList(0, previousCoordinate + 1)
                            } else {
                                emptyList()
                            }
                        }

                        // The announcement point, when present, replaces the feature point as the
                        // end of the measured path.
                        val position = crossing.announcement?.point ?: crossingFeature.point
                        position?.let { crossingPoint -> weightedCoordinates = weightedCoordinates + crossingPoint }

                        nextCrossing = RouteCrossing(pathDistance(weightedCoordinates), nextFeatureCrossingIndex, crossing)
                    }
                }
            }

            return nextCrossing
        }

        /**
         * The times are in milliseconds, and the distances use the same unit as the route lengths
         * compared against them.
         */
        internal const val IMMEDIATE_ANNOUNCEMENT_TIME = 3500L
        internal const val IMMEDIATE_ANNOUNCEMENT_DISTANCE = 20f
        internal const val PRE_ANNOUNCEMENT_MIN_TIME = 10000L
        internal const val PRE_ANNOUNCEMENT_MAX_TIME = 15000L
        internal const val PRE_ANNOUNCEMENT_MIN_DISTANCE = 50f
        internal const val PRE_ANNOUNCEMENT_MAX_DISTANCE = 80f
    }
}
