/*
 * Appends location fixes as CSV rows to a timestamped file in the app's external files directory.
 * Construction names the file and writes the header row. Each writeLocation call formats one row,
 * derives distance, interval and speed from the newest history entry, and appends the row through
 * writeToCsv. Without an external directory, every write returns false.
 */
package com.zendelix.datacollector

import android.content.Context
import android.location.Location
import android.os.Build
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DataCsvWriter(context: Context) {

    /**
     * Stays null until createCsvFile finds an external files directory, and writeToCsv checks it
     * before each write.
     */
    private var csvLocationsExportFileName: String? = null

    init {
        createCsvFile(context)
    }

    fun writeLocation(location: Location, lastLocations: List<Location>?, lastSmoothedAltitude: Float): Boolean {
        var timeInterval = 0.0
        var distance = 0.0
        var computedSpeed = 0.0
        // With a null list or fewer than two entries, distance, interval and computed speed are
        // written as 0. Otherwise only the last entry is compared with location.
        if (lastLocations != null && lastLocations.size > 1) {
            val lastLocation = lastLocations[lastLocations.size - 1]
            // Location.time is in milliseconds; computedSpeed is in meters per second like speed:
            // 10 m over 2000 ms gives 5. Equal timestamps divide by 0.0 and give NaN or Infinity,
            // not an exception.
            timeInterval = (location.time - lastLocation.time).toDouble()
            distance = location.distanceTo(lastLocation).toDouble()
            computedSpeed = distance / (timeInterval / 1000.0)
        }
        // Locale.US keeps a decimal point, so a locale comma cannot split a field. A missing
        // accuracy, vertical accuracy or speed becomes -1, and a missing bearing or altitude
        // becomes 0. Vertical accuracy is read only from API 26, and the activity and confidence
        // columns are always -1.
        val line = String.format(
            Locale.US,
            "%f,%f,%f,%f,%f,%f,%f,%f,%d,%f,%f,%f,%d,%d\n",
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy else -1f,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1f,
            if (location.hasBearing()) location.bearing else 0f,
            if (location.hasSpeed()) location.speed else -1f,
            if (location.hasAltitude()) location.altitude else 0.0,
            lastSmoothedAltitude,
            location.time,
            distance,
            timeInterval,
            computedSpeed,
            -1,
            -1
        )
        return writeToCsv(line)
    }

    private fun createCsvFile(context: Context?) {
        // The name has second precision, so two writers created within the same second append to
        // one file, and each writes its own header.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.GERMANY)
        val calendar = Calendar.getInstance()
        val dateFormatted = dateFormat.format(calendar.time)
        val externalFilePath = context?.getExternalFilesDir(null)
        if (externalFilePath != null) {
            csvLocationsExportFileName = externalFilePath.absolutePath + "/trailapp-track-" + dateFormatted + ".csv"
            writeToCsv("latitude,longitude,horizontalAccuracy,verticalAccuracy,course,speed,altitude,lastSmoothedAltitude,timestamp,distance,timeInterval,computedSpeed,activity,confidence\n")
        }
    }

    private fun writeToCsv(locationData: String): Boolean {
        if (csvLocationsExportFileName != null) {
            try {
                // Append mode reopens the file for every row, and use closes it again. An
                // IOException is printed and reported as false.
                FileOutputStream(csvLocationsExportFileName, true).use { fileStream ->
                    fileStream.write(locationData.toByteArray())
                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

}
