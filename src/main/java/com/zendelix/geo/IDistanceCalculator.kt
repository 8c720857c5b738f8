/*
 * Measures two locations; the method used is left to implementations.
 */
package com.zendelix.geo

import android.location.Location

interface IDistanceCalculator {
    /** Distance in meters. */
    fun pointToPoint(loc1: Location, loc2: Location): Double
}
