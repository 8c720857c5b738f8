/*
 * Feeds simulated GPS fixes along a polyline into Robolectric's location manager. at turns a
 * distance into a point on the line, along walks a distance range in steps, and fix delivers each
 * point. Every fix first moves the main looper's clock 2 s on and raises the shared timestamp by
 * 2000 ms, so fixes arrive in order and two seconds apart.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.sdk.objects.ApiLocation
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.cos

/**
 * The device's fixes along a line, through Robolectric's location manager: one every 2 s, [step]
 * metres apart, optionally [east] metres off the line.
 */
class Walk(private val application: Application, private val line: List<ApiLocation>) {

    private val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
    private var time = 1_700_000_000_000L

    /** The position [distance] metres along the line. */
    fun at(distance: Double): ApiLocation {
        // Interpolates linearly inside the piece holding the distance: with pieces of 100 m and 50
        // m, 120 m leaves 20 m, so f = 0.4 of the second piece; past the end it returns the last
        // point.
        var left = distance
        for (i in 1 until line.size) {
            val piece = line[i - 1].distanceTo(line[i])
            if (left <= piece) {
                val f = left / piece
                return ApiLocation(
                    line[i - 1].latitude + f * (line[i].latitude - line[i - 1].latitude),
                    line[i - 1].longitude + f * (line[i].longitude - line[i - 1].longitude)
                )
            }
            left -= piece
        }
        return line.last()
    }

    val length: Double
        get() = (1 until line.size).sumOf { line[it - 1].distanceTo(line[it]) }

    /**
     * The default speed is step / 2 because fixes come 2 s apart; the 0.001 slack keeps the last
     * step despite rounding, so 0 to 30 by 10 gives four fixes.
     */
    fun along(from: Double, to: Double, step: Double = 10.0, east: Double = 0.0, speed: Float = (step / 2).toFloat()) {
        var d = from
        while (d <= to + 0.001) {
            fix(at(d), east, speed)
            d += step
        }
    }

    fun fix(position: ApiLocation, east: Double = 0.0, speed: Float = 5f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        time += 2000
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = position.latitude
            // Turns the eastward offset in metres into degrees of longitude, which shrink with the
            // cosine of the latitude.
            longitude = position.longitude + east / (111_195.0 * cos(Math.toRadians(position.latitude)))
            altitude = 1000.0
            accuracy = 5f
            this.speed = speed
            this.time = this@Walk.time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the listeners that the fix has queued before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
