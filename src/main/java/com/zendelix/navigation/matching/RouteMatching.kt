package com.zendelix.navigation.matching

import android.location.Location

import com.zendelix.navigation.asApiLocation
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object RouteMatching {

    /**
     * The distance from the location to its match within which the match counts as sensible.
     * It grows with the speed and with a poorer accuracy of the location.
     */
    internal fun distanceToMatchOnRoute(location: Location): Float {
        // Speed and accuracy factors are each clamped to 1..2, so the result lies between 20 and
        // 80 m. For example, 4.5 m/s and 15 m accuracy give 20 × 1.5 × 1.5 = 45 m.
        var factor = if (location.hasSpeed()) min(2f, max(1f, location.speed / 3f)) else 1f
        if (location.hasAccuracy()) {
            factor *= min(2f, max(1f, location.accuracy / 10f))
        }
        return 20 * factor
    }

    class PlumbLocation(val index: Int, val distance: Float, val location: Location)

    private class MatchCandidate(val featureIndex: Int, val plumbLocation: PlumbLocation)

    /**
     * Match the given raw location to a position on the route. Candidates on features close to
     * the previous match's feature get a smaller "bump" than those further away.
     */
    fun matchLocation(
        featureCollection: GeoJsonFeatureCollection,
        rawLocation: Location,
        previousMatch: LocationMatch? = null
    ): LocationMatch {
        val wasMatchingBefore = previousMatch?.onRoute == true || previousMatch?.wasEverOnRouteBefore == true
        val wasMatchingNow = previousMatch?.onRoute == true
        val isGoingInWrongDirection = previousMatch?.wrongDirection == true

        val candidates = mutableListOf<MatchCandidate>()

        // If we have a previous match we search a certain distance into both directions (or all
        // the way to the end of the route if that comes first) to find plumb locations.
        if (previousMatch?.isMatch == true &&
            previousMatch.featureIndex != null &&
            previousMatch.locationIndex != null
        ) {
            // Go forwards...
            val maximumDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            var distance = 0.0
            var index = previousMatch.featureIndex
            do {
                // getOrNull ends the walk past the last feature. plumb is null only for a feature
                // without coordinates, and such a feature adds no distance.
                val feature = featureCollection.features.getOrNull(index) ?: break
                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    candidates.add(MatchCandidate(index, plumbLocation))
                    distance += if (index != previousMatch.featureIndex) {
                        GeoJsonUtils.length(feature)
                    } else {
                        // The rest of the feature is measured from the previous match itself.
                        val coordinates = feature.joinedCoordinates()
                        val remainingLocations = listOf(previousMatch.matchedLocation.asApiLocation()) + coordinates.subList(min(previousMatch.locationIndex + 1, coordinates.size), coordinates.size)
                        val remainingLineString = LineString.builder().coordinates(remainingLocations).build()
                        GeoJsonUtils.length(remainingLineString)
                    }
                    // See if we've exhausted the spread of forward search.
                    if (distance > maximumDistance) {
                        // The feature that crossed the limit has already been added as a
                        // candidate.
                        break
                    }
                }
                index += 1
            } while (true)

            // ...and backwards!
            val backwardsMaximumDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)

            distance = 0.0
            index = previousMatch.featureIndex
            do {
                // Walking below index 0 makes getOrNull return null, which ends the loop.
                val feature = featureCollection.features.getOrNull(index) ?: break
                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    // The starting feature was already added by the forward pass, so only other
                    // features become candidates here. Its part before the previous match still
                    // counts towards the search distance.
                    distance += if (index != previousMatch.featureIndex) {
                        candidates.add(MatchCandidate(index, plumbLocation))
                        GeoJsonUtils.length(feature)
                    } else {
                        val endIndex = previousMatch.locationIndex
                        val subRangeLocations = feature.joinedCoordinates().subList(0, endIndex)
                        val subRangeLineString = LineString.builder().coordinates(subRangeLocations).build()
                        GeoJsonUtils.length(subRangeLineString)
                    }
                    // See if we've exhausted the spread of backwards search.
                    if (distance > backwardsMaximumDistance) {
                        break
                    }
                }
                index -= 1
            } while (true)
        } else {
            // Without a usable previous match, every feature is a candidate.
            featureCollection.features.forEachIndexed { index, feature ->
                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    candidates.add(MatchCandidate(index, plumbLocation))
                }
            }
        }

        if (candidates.isEmpty()) {
            // No feature has coordinates, so the raw location stands in for the match, with null
            // indices and distance 0.
            return LocationMatch(null, null, 0f, rawLocation, rawLocation, wasEverOnRouteBefore = wasMatchingBefore, previousMatchWasOnRoute = wasMatchingNow, previousMatchWasWrongDirection = isGoingInWrongDirection)
        }

        // Sort the candidates so that the closest location is on top, preferring locations on
        // features near the previous match's feature.
        candidates.sortWith(Comparator { candidate1, candidate2 ->
            // No previous feature to stay close to.
            if (previousMatch?.featureIndex == null && wasMatchingBefore) {
                return@Comparator candidate1.plumbLocation.distance.compareTo(candidate2.plumbLocation.distance)
            }
            // Without a previous feature, index 0 serves as the anchor for the bumps.
            val featureIndex = previousMatch?.featureIndex ?: 0

            // Calculate match bumps.
            val candidate1WithinSensibleMatch = candidate1.plumbLocation.distance <= distanceToMatchOnRoute(candidate1.plumbLocation.location)
            val candidate2WithinSensibleMatch = candidate2.plumbLocation.distance <= distanceToMatchOnRoute(candidate2.plumbLocation.location)
            if (candidate1WithinSensibleMatch && candidate2WithinSensibleMatch) {
                // Bump factor is 1 + bump / 4, where bump is the feature distance from the
                // previous match, capped at 10, plus 1 for features behind it. For example, 10 m
                // on the same feature (factor 1) loses to 7 m on the next feature (7 × 1.25 =
                // 8.75) but beats 7 m on the previous feature (7 × 1.5 = 10.5).
                val relativeIndex1 = min(10F, abs(candidate1.featureIndex.toFloat() - featureIndex.toFloat()))
                val bump1 = if (candidate1.featureIndex < featureIndex) relativeIndex1 + 1F else relativeIndex1
                val relativeIndex2 = min(10F, abs(candidate2.featureIndex.toFloat() - featureIndex.toFloat()))
                val bump2 = if (candidate2.featureIndex < featureIndex) relativeIndex2 + 1F else relativeIndex2
                val bumpFactor1 = 1F + bump1 / 4F
                val bumpFactor2 = 1F + bump2 / 4F
                return@Comparator (candidate1.plumbLocation.distance * bumpFactor1)
                    .compareTo(candidate2.plumbLocation.distance * bumpFactor2)
            }

            // Prefer candidates that can be sensibly matched.
            if (candidate1WithinSensibleMatch) {
                return@Comparator -1
            }
            if (candidate2WithinSensibleMatch) {
                return@Comparator 1
            }
            candidate1.plumbLocation.distance.compareTo(candidate2.plumbLocation.distance)
        })

        val bestCandidate = candidates.first()
        val match = LocationMatch(
            bestCandidate.featureIndex,
            bestCandidate.plumbLocation.index,
            bestCandidate.plumbLocation.distance,
            rawLocation,
            bestCandidate.plumbLocation.location,
            wasEverOnRouteBefore = wasMatchingBefore,
            previousMatchWasOnRoute = wasMatchingNow,
            previousMatchWasWrongDirection = isGoingInWrongDirection
        )

        // Keep track of how long we've been on route for.
        val timestamp = System.currentTimeMillis()
        var onRouteSince: Long? = null
        var offRouteSince: Long? = null
        if (match.isMatch) {
            // A continued match keeps its original on-route start. After an off-route period the
            // on-route start is now.
            onRouteSince = previousMatch?.onRouteSinceMillis ?: if (previousMatch?.offRouteSinceMillis == null) {
                // Without any earlier on or off route time, count as on route for 5 seconds already.
                timestamp - LocationMatch.ON_ROUTE_MILLIS
            } else {
                timestamp
            }
            // While not counted as on route, the first off-route time is kept. Once it counts as
            // on route, the time is cleared.
            offRouteSince = if (!match.copy(onRouteSinceMillis = onRouteSince, atMillis = timestamp).onRoute) previousMatch?.offRouteSinceMillis else null
        } else {
            // Keep the earliest miss so the off-route duration runs from the first unmatched
            // location.
            offRouteSince = previousMatch?.offRouteSinceMillis ?: timestamp
        }
        val matchWithOnOffRoute = match.copy(onRouteSinceMillis = onRouteSince, offRouteSinceMillis = offRouteSince, atMillis = timestamp)

        // Keep track of how long we've been going in the wrong direction.
        val wrongDirectionSinceMillis = calculateWrongDirectionSinceMillis(featureCollection, matchWithOnOffRoute, previousMatch)
        val filteredMatch = matchWithOnOffRoute.copy(wrongDirectionSinceMillis = wrongDirectionSinceMillis)

        // Collect the route coordinates between the previous and the current match that lie near
        // either match as the match geometry.
        val matchGeometry = mutableListOf<GeoJsonFeature>()
        if (filteredMatch.isMatch &&
            previousMatch?.isMatch == true &&
            filteredMatch.featureIndex != null &&
            filteredMatch.locationIndex != null &&
            previousMatch.featureIndex != null &&
            previousMatch.locationIndex != null
        ) {
            val featureA = featureCollection.features[filteredMatch.featureIndex]
            val featureB = featureCollection.features[previousMatch.featureIndex]

            // Coordinates between the two matches, in route order, up to the start of the current
            // match's segment. A match that stayed on its segment or moved backwards yields none.
            val remainingLineString = if (previousMatch.featureIndex == filteredMatch.featureIndex &&
                previousMatch.locationIndex < filteredMatch.locationIndex
            ) {
                featureA.joinedCoordinates().subList(
                    previousMatch.locationIndex + 1,
                    filteredMatch.locationIndex + 1
                )
            } else if (previousMatch.featureIndex < filteredMatch.featureIndex) {
                featureB.joinedCoordinates().subList(previousMatch.locationIndex + 1, featureB.joinedCoordinates().size) +
                    GeoJsonFeatureCollection.builder().features(
                        featureCollection.features.subList(previousMatch.featureIndex + 1, filteredMatch.featureIndex)
                    ).build().joinedCoordinates() + featureA.joinedCoordinates().subList(0, filteredMatch.locationIndex + 1)
            } else {
                emptyList()
            }

            // Only route coordinates within 1.5 times the sensible match distance of either match
            // are kept.
            val locationMatchVicinity = distanceToMatchOnRoute(filteredMatch.location) * 1.5f
            val allLocations = remainingLineString.filter {
                val location = it.asLocation()
                location.distanceTo(filteredMatch.location) <= locationMatchVicinity ||
                    location.distanceTo(previousMatch.location) <= locationMatchVicinity
            }
            // Two or more coordinates make a LineString, and a single one makes a Point.
            if (allLocations.size > 1) {
                val remainingLocationLineString = LineString.builder().coordinates(allLocations).build()
                matchGeometry.add(remainingLocationLineString.asFeature())
            } else if (allLocations.size == 1) {
                matchGeometry.add(Point.builder().coordinates(allLocations.first()).build().asFeature())
            }
            // else nothing.
        }

        return if (matchGeometry.isNotEmpty()) filteredMatch.copy(matchGeometry = matchGeometry) else filteredMatch
    }

    private fun calculateWrongDirectionSinceMillis(featureCollection: GeoJsonFeatureCollection, currentMatch: LocationMatch, previousMatch: LocationMatch?): Long? {
        var wrongDirectionSinceMillis: Long? = null

        // Returning null whenever the conditions fail resets the wrong-direction time.
        if (previousMatch != null &&
            currentMatch.onRoute &&
            previousMatch.onRoute
        ) {
            if (!currentMatch.matchedLocation.hasBearing()) {
                // We can't assess the direction if we're lacking the bearing.
                return null
            }
            // Below 1 m/s the bearing is too unsteady to judge direction.
            if (currentMatch.matchedLocation.hasSpeed() && !(currentMatch.matchedLocation.speed < 1f)) {
                val nextLocation = findNextLocation(featureCollection, currentMatch)
                if (nextLocation != null) {
                    val bearingToNextLocation = currentMatch.matchedLocation.bearingTo(nextLocation.asLocation())
                    val bearingDiff = abs(bearingToNextLocation.toInt() - currentMatch.matchedLocation.trueNorthBearing.toInt())
                        .let { if (it > 180) 360 - it else it }
                    // More than 135 degrees between the heading and the route direction (the
                    // smaller angle between them) counts as going the opposite way. The first such
                    // time is kept across matches.
                    if (bearingDiff > 135) {
                        wrongDirectionSinceMillis = previousMatch.wrongDirectionSinceMillis
                            ?: // Just started going in the wrong direction.
                            System.currentTimeMillis()
                    }
                }
            }
        }

        return wrongDirectionSinceMillis
    }

    private fun findNextLocation(featureCollection: GeoJsonFeatureCollection, currentMatch: LocationMatch): ApiLocation? {
        // Find the remaining part of the route, complete with intermediate full coordinate
        // features.
        if (currentMatch.locationIndex != null && currentMatch.featureIndex != null) {
            // First linearize the entire feature collection into a huge list.
            var index = currentMatch.locationIndex!!
            for (l in 0 until currentMatch.featureIndex!!) {
                index += featureCollection.features[l].joinedCoordinates().size
            }
            val geoJsonLocations = featureCollection.joinedCoordinates()
            // This is the number of coordinates after the matched segment start in the joined
            // route. For example, with features of 4 and 6 coordinates and a match at feature 1,
            // locationIndex 2: index = 6, total 10, so the last 3 are taken.
            val nextLocationIndex = geoJsonLocations.size - index - 1
            if (nextLocationIndex <= 0) {
                return null
            }

            // Get the remaining list (starting from the match to the end of the route) and
            // find the first one that isn't at our matched location.
            val remainingGeoJsonLocations = geoJsonLocations.takeLast(nextLocationIndex)
            for (geoJsonLocation in remainingGeoJsonLocations) {
                // Skip route coordinates lying exactly on the matched location, so the bearing
                // points to a distinct point ahead.
                if (geoJsonLocation.asLocation().distanceTo(currentMatch.matchedLocation) > 0) {
                    return geoJsonLocation
                }
            }
        }
        return null
    }

    /**
     * Finds the shortest distance from the current location to the feature's coordinates (as plumb
     * line).
     */
    fun calculatePlumb(feature: GeoJsonFeature, rawLocation: Location): PlumbLocation? {
        return calculatePlumb(
            feature.joinedCoordinates()
                .map { apiLocation ->
                    rawLocation.copy(
                        latitude = apiLocation.latitude,
                        longitude = apiLocation.longitude,
                        altitude = apiLocation.altitude
                    )
                },
            rawLocation
        )
    }

    /**
     * Finds the shortest distance from the current location to the feature's coordinates (as plumb
     * line).
     */
    fun calculatePlumb(locations: List<ApiLocation>, rawLocation: ApiLocation): PlumbLocation? =
        calculatePlumb(locations.map { it.asLocation() }, rawLocation.asLocation())

    /**
     * Finds the shortest distance from the current location to the feature's coordinates (as plumb
     * line).
     */
    fun calculatePlumb(locations: List<Location>, rawLocation: Location): PlumbLocation? {
        var bestIndex = 0
        var bestDistance = Float.MAX_VALUE
        var bestLocation: Location? = null
        if (locations.size > 1) {
            // locationIndex of the result is the start index of the nearest segment. The strict <
            // keeps the earliest segment on ties.
            for (index in 0 until locations.size - 1) {
                val plumbLocation = locations[index]
                val plumbNextLocation = locations[index + 1]
                val potentialCandidate = calculatePlumb(rawLocation, plumbLocation, plumbNextLocation)
                val distance = rawLocation.distanceTo(potentialCandidate)
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestIndex = index
                    bestLocation = potentialCandidate
                }
            }
        } else if (locations.size == 1) {
            bestIndex = 0
            bestLocation = locations[0]
            bestDistance = rawLocation.distanceTo(bestLocation)
        }
        if (bestLocation != null) {
            return PlumbLocation(bestIndex, bestDistance, bestLocation)
        }
        return null
    }

    /**
     * Projects the location onto the segment from current to next.
     *
     * Note that conversion to micro-degrees is not applied to altitude.
     */
    private fun calculatePlumb(location: Location, current: Location, next: Location): Location {
        // Create a vector from P1 to P2 and compute the square of its magnitude.
        val microP1Latitude = current.latitude * 1000000
        val microP1Longitude = current.longitude * 1000000
        val microP2Latitude = next.latitude * 1000000
        val microP2Longitude = next.longitude * 1000000
        val microLatitude = location.latitude * 1000000
        val microLongitude = location.longitude * 1000000
        val squareMagnitude = (microP2Latitude - microP1Latitude).pow(2) + (microP2Longitude - microP1Longitude).pow(2)
        // Segments shorter than 1 m are treated as their start point to avoid an unstable u.
        if (squareMagnitude == 0.0 || current.distanceTo(next) < 1) {
            return current
        }

        // Consider the line extending the segment, parameterized as P1 + u(P2 - P1).
        // We find projection of point vector P = (P - P1) on this line using
        // the dot product.
        // Dot product maximal value is |P2-P1| * |P-P1|
        val u = ((microLatitude - microP1Latitude) * (microP2Latitude - microP1Latitude) + (microLongitude - microP1Longitude) * (microP2Longitude - microP1Longitude)) / squareMagnitude

        // u must be in [0,1] range so the result stays within the current -> next segment
        if (u < 0) {
            // off the beginning => current
            return current
        } else if (u > 1) {
            // off the end => next
            return next
        }

        // P, the current location vector projected onto the line P1-P2:
        val result = Location(location)
        result.latitude = (current.latitude + u * (next.latitude - current.latitude))
        result.longitude = (current.longitude + u * (next.longitude - current.longitude))
        result.altitude = (current.altitude + u * (next.altitude - current.altitude))
        return result
    }

    fun trueNorthBearing(bearing: Float): Float {
        var result = bearing
        // Normalizes into -180..180, for example 270 becomes -90 and -200 becomes 160.
        while (result < -180) {
            result += 360f
        }
        while (result > 180) {
            result -= 360f
        }
        return result
    }

}
