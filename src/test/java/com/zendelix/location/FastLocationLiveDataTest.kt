/*
 * Feeds simulated GPS fixes and an NMEA sentence to the location live data and checks which fix it
 * keeps and how it corrects the altitude. send() moves the looper clock 2 s, stamps the fix with
 * the new elapsed realtime, posts it and drains the looper so the live value is set before the
 * assertions. A second test checks that a live data without the location permission stays empty.
 */
package com.zendelix.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Observer
import com.mapbox.android.core.location.LocationEngineRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FastLocationLiveDataTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))

    /**
     * Without an altitude argument the fix carries none.
     */
    private fun fix(latitude: Double, time: Long, accuracy: Float, altitude: Double? = null) =
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 11.0
            this.time = time
            this.accuracy = accuracy
            altitude?.let { this.altitude = it }
        }

    private fun send(location: Location) {
        // Updates come at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Set after idleFor so each fix looks fresh to the shadow clock.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        locationManager.simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun liveLocationKeepsTheBetterFixAndCorrectsTheAltitude() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val liveData = FastLocationLiveData.getInstance(application)
        val observer = Observer<Location> { }
        liveData.observeForever(observer)
        // Drains what observeForever posted so updates are registered before the first fix.
        shadowOf(Looper.getMainLooper()).idle()

        send(fix(47.0, time = 100_000, accuracy = 10f))
        assertEquals(47.0, liveData.value!!.latitude, 0.0)
        // Older and less accurate: kept out. Newer and as accurate: taken.
        send(fix(47.1, time = 50_000, accuracy = 30f))
        assertEquals(47.0, liveData.value!!.latitude, 0.0)
        send(fix(47.2, time = 101_000, accuracy = 10f))
        assertEquals(47.2, liveData.value!!.latitude, 0.0)

        // The receiver reports a geoidal separation of 47.5 m near the fix; the altitude above
        // the ellipsoid becomes the altitude above sea level.
        locationManager.simulateNmeaMessage("\$GPGGA,120000,4712.000,N,01100.000,E,1,08,0.9,552.5,M,47.5,M,,*47", 102_000)
        // Drained so the NMEA sentence is handled before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idle()
        send(fix(47.2, time = 103_000, accuracy = 5f, altitude = 600.0))
        // 600 m above the ellipsoid minus the 47.5 m separation is 552.5 m.
        assertEquals(552.5, liveData.value!!.altitude, 0.001)
        // A fresh LocationSettings reads the same separation back, so the value is stored and not
        // only held in memory.
        assertEquals(47.5, LocationSettings(application).geoidFix!!.geoidalSeparation, 0.0)
        liveData.removeObserver(observer)
    }

    @Test
    fun noUpdatesWithoutPermission() {
        // A plain BaseLocationLiveData with a 1 s request; this test grants no permission, so the
        // value stays null.
        val liveData = object : BaseLocationLiveData(application) {
            override val locationRequest: LocationEngineRequest = LocationEngineRequest.Builder(1_000).build()
        }
        liveData.observeForever { }
        send(fix(47.0, time = 100_000, accuracy = 10f))
        assertNull(liveData.value)
    }
}
