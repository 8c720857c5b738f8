/*
 * Drives DataCollector with simulated GPS fixes under Robolectric and checks the totals, state
 * changes, listener events and developer CSV it produces. Each test builds a collector through
 * collector(), which initializes it and attaches one listener that writes transitions, threshold
 * and signal events as strings into events and each location batch into batches. send() moves the
 * paused main looper and the fix timestamp forward by the same 2 s, posts one fix, then drains the
 * looper so the collector's callbacks have run before any assertion. Every expected speed and
 * duration below follows from that fixed 2 s spacing.
 */
package com.zendelix.datacollector

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DataCollectorTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
    private val events = mutableListOf<String>()
    private val batches = mutableListOf<List<Location>>()
    /**
     * Fix timestamps in milliseconds: a nonzero base that grows by 2000 with each send().
     */
    private var time = 1_000_000L

    /**
     * Transitions are stored as "previous>current" so a test can compare the whole ordered history
     * with one list; data updates are ignored.
     */
    private val listener = object : DataCollector.Listener {
        override fun onStateChanged(previous: DataCollector.State, current: DataCollector.State) {
            events += "$previous>$current"
        }
        override fun onDataUpdated(data: DataCollectorBundle) {}
        override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
            events += "lowSpeed=$isLowSpeed"
        }
        override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
            events += "gpsMissing=$gpsSignalMissing"
        }
        override fun onLocationsUpdated(locations: List<Location>) {
            batches += locations
        }
    }

    @Before
    fun grant() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * initialize() runs before the listener is added, and start() is left to each test.
     */
    private fun collector(developerMode: Boolean = false) =
        DataCollector(application, developerMode).apply { initialize(); addListener(listener) }

    /** One fix 2 s after the last, [north] metres further north. */
    private fun send(north: Double, altitude: Double = 500.0, speed: Float? = null, accuracy: Float = 5f) {
        // Idling for 2 s first moves the shadow clock, so the elapsed realtime read below also
        // advances by 2 s per fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        time += 2000
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // One degree of latitude is taken as 111,195 m, so 10 m north adds about 0.0000899
            // degrees.
            latitude = 47.0 + north / 111_195.0
            longitude = 11.0
            this.altitude = altitude
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            this.time = this@DataCollectorTest.time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs what the fix posted, so the listener has seen it before send() returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsDistanceTimeSpeedAndAscent() {
        val collector = collector()
        collector.start()
        // Six fixes 10 m apart and 2 s apart: 50 m in 10 s, which is 5 m/s, climbing 30 m over the
        // first three steps and then level.
        listOf(0.0 to 500.0, 10.0 to 510.0, 20.0 to 520.0, 30.0 to 530.0, 40.0 to 530.0, 50.0 to 530.0)
            .forEach { (north, altitude) -> send(north, altitude) }
        // A fix far off in accuracy is not taken.
        send(500.0, accuracy = 200f)

        val data = collector.latestData
        // At 5 m/s the only threshold event expected is lowSpeed=false.
        assertEquals(listOf("STOPPED>STARTED", "lowSpeed=false"), events)
        // One batch per accepted fix; the 200 m accuracy fix adds no seventh.
        assertEquals(6, batches.size)
        assertEquals(50.0, data.totalDistance, 0.5)
        assertEquals(5.0, data.currentSpeed, 0.1)
        assertEquals(5.0, data.averageSpeed, 0.1)
        // Five 2 s gaps between the six accepted fixes.
        assertEquals(10_000L, data.movedMilliseconds)
        // start() is followed by seven 2 s steps, the first fix and the rejected one included,
        // about 14 s.
        assertEquals(14_000.0, data.recordedMilliseconds.toDouble(), 1000.0)
        assertEquals(500.0, data.minAltitude, 0.0)
        // Only a range is required for the 30 m climb, and no descent at all.
        assertTrue(data.totalAscent in 25.0..30.0 && data.totalDescent == 0.0)
        assertTrue(data.isMoving)
    }

    @Test
    fun pauseIgnoresFixesResumeDoesNotBridgeTheGapAndStartAfterStopBeginsAnew() {
        val collector = collector()
        collector.start()
        send(0.0); send(10.0)
        collector.pause()
        val pausedData = collector.latestData
        // Both fixes arrive while paused, including a 990 m jump, and neither may count.
        send(20.0); send(1000.0)
        assertEquals(2, batches.size)
        assertEquals(10.0, collector.latestData.totalDistance, 0.5)
        // Recorded time stays frozen during the pause.
        assertEquals(pausedData.recordedMilliseconds, collector.latestData.recordedMilliseconds)

        collector.start()
        send(2000.0); send(2010.0)
        val resumed = collector.latestData
        // The fix at 2000 m starts afresh after resuming, so only the 10 m to 2010 m is added, not
        // the 1990 m gap.
        assertEquals(20.0, resumed.totalDistance, 0.5)
        // The pause spans at least two 2 s send() steps.
        assertTrue(resumed.pausedMilliseconds >= 4000)

        collector.stop()
        // A fix after stop() must not restart the collector.
        send(2020.0)
        assertEquals(DataCollector.State.STOPPED, collector.state)
        collector.start()
        // start() after stop() begins a new recording with no distance.
        assertEquals(0.0, collector.latestData.totalDistance, 0.0)
        assertEquals(
            listOf("STOPPED>STARTED", "STARTED>PAUSED", "PAUSED>STARTED", "STARTED>STOPPED", "STOPPED>STARTED"),
            events.filter { it.contains(">") }
        )
    }

    @Test
    fun speedThresholdAndLostSignalAreReported() {
        val collector = collector()
        collector.start()
        // The fix at 12 m lies 10 m past the one before it, 2 s later, matching its reported 5
        // m/s; the other steps move 2 m in 2 s at 1 m/s.
        send(0.0, speed = 1f); send(2.0, speed = 1f); send(12.0, speed = 5f); send(14.0, speed = 1f)
        // 25 s without a fix is expected to raise gpsMissing=true; the next fix clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        send(16.0, speed = 1f)
        assertEquals(listOf("STOPPED>STARTED", "lowSpeed=false", "lowSpeed=true", "gpsMissing=true", "gpsMissing=false"), events)
    }

    @Test
    fun developerModeWritesTheFixesAsCsvWithSpeedsInMetersPerSecond() {
        val collector = collector(developerMode = true)
        collector.start()
        send(0.0, speed = 5f); send(10.0, speed = 5f); send(20.0, speed = 5f)
        // Exactly one CSV file must exist among the app's external files.
        val file = application.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.endsWith(".csv") }
        val lines = File(file.path).readLines()
        // Three fixes give four lines, one more than the fixes.
        assertEquals(4, lines.size)
        val last = lines.last().split(",")
        // speed and computedSpeed are both metres per second
        assertEquals(5.0, last[5].toDouble(), 0.01)
        // Column 11 comes from 10 m in 2 s, 5 m/s, hence the wider tolerance than for the reported
        // speed.
        assertEquals(5.0, last[11].toDouble(), 0.1)
    }
}
