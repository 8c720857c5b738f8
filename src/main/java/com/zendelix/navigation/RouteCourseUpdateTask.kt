/*
 * Matches a location to a route off the UI thread and passes the resulting RouteCourse to a
 * callback. onPreExecute stamps a start time, doInBackground matches and builds the course, and
 * onPostExecute delivers it and logs the duration.
 */
package com.zendelix.navigation

import android.annotation.SuppressLint
import android.location.Location
import android.os.AsyncTask
import android.util.Log
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher

/**
 * Returns a new [RouteCourse] object asynchronously based on the given [RouteMatcher] and [DataCollector.State].
 */
@SuppressLint("StaticFieldLeak")
internal class RouteCourseUpdateTask(
        private val routeMatcher: RouteMatcher,
        private val state: DataCollector.State,
        private val dataCollectorBundle: DataCollectorBundle,
        private val callback: (RouteCourse) -> Unit
) : AsyncTask<Location, Void, RouteCourse>() {

    /**
     * Written in onPreExecute, then read in onPostExecute to measure the task's total run time.
     */
    private var startMillis: Long = 0

    override fun onPreExecute() {
        super.onPreExecute()
        startMillis = System.currentTimeMillis()
    }

    /**
     * Uses only the first location; a call with no locations or a null first element throws.
     */
    override fun doInBackground(vararg locations: Location?): RouteCourse {
        // get first location
        val location = locations.firstOrNull() ?: throw IllegalArgumentException("Invalid argument: task must be started with a plumb")

        // calculate location match
        val locationMatch = routeMatcher.match(location)

        return RouteCourse(routeMatcher.route, locationMatch, state, dataCollectorBundle)
    }

    override fun onPostExecute(result: RouteCourse) {
        super.onPostExecute(result)
        callback(result)
        // Logged after the callback, so the measured time includes the callback's own work.
        Log.d("RouteCourseUpdateTask", "Updating route course in background took ${(System.currentTimeMillis() - startMillis)} millis")
    }
}
