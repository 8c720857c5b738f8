/*
 * Runs a recording as a three-state machine (STOPPED, STARTED, PAUSED) driven by start, pause,
 * stop and recover. Fixes come from the location engine on the main looper through
 * locationCallback into addLocations, where accept filters them and updates the shared mutable
 * data and the ordered fix list. The tick runnable, also on the main looper, adds elapsed time,
 * checks the GPS signal and publishes figures. Listeners only ever get copies made by copyOf.
 * initialize must run before start for fixes to arrive, and release drops the listeners and the
 * engine.
 */
package com.zendelix.datacollector

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.zendelix.framework.LastKnownLocations
import kotlin.math.abs

/**
 * The recording engine: while STARTED it takes the device's fixes, keeps the accepted ones and
 * adds them up into a [DataCollectorBundle] (distance, ascent, speeds, times). Listeners hear of
 * every state change, every new batch of fixes and, once a second, the running figures.
 */
class DataCollector(private val context: Context, private val developerModeActive: Boolean) {

    enum class State { STARTED, PAUSED, STOPPED }

    interface Listener {
        fun onStateChanged(previous: State, current: State)
        fun onDataUpdated(data: DataCollectorBundle)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        /** The fixes accepted since the last call, oldest first. */
        fun onLocationsUpdated(locations: List<Location>)
    }

    /**
     * Changed only by start, pause, stop and recover.
     */
    var state = State.STOPPED
        private set

    /** A recording exists: started or paused. */
    val isActive: Boolean
        get() = state != State.STOPPED

    /**
     * Mutated in place by accept, updateAltitude, updateTimes and the state methods, and handed
     * out only as copies.
     */
    private var data = DataCollectorBundle()

    /** A copy of the running figures, which later fixes leave unchanged. */
    val latestData: DataCollectorBundle
        get() = copyOf(data)

    /**
     * Every notification loops over a snapshot made with toList, so a listener may add or remove
     * listeners inside its callback.
     */
    private val listeners = mutableListOf<Listener>()
    /**
     * Every accepted fix of the recording, oldest first; a fresh start clears it, recover replaces
     * it, and stop keeps it.
     */
    private val locations = mutableListOf<Location>()
    /**
     * The fix that distance, speed and time are measured from; null after start or recover, so the
     * next accepted fix sets position and altitude only.
     */
    private var lastFix: Location? = null
    private var smoothedAltitude: Double? = null
    /**
     * The level from which ascent and descent are counted; it moves only when the smoothed
     * altitude leaves it by ALTITUDE_THRESHOLD_METERS.
     */
    private var altitudeReference: Double? = null
    /**
     * Created only on a start from STOPPED with developer mode on; pause and stop keep it.
     */
    private var csvWriter: DataCsvWriter? = null

    private var locationEngine: LocationEngine? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The elapsed-realtime mark from which updateTimes next adds to recordedMilliseconds; reset on
     * every count, so no span is counted twice.
     */
    private var runningSince = 0L
    /**
     * Also set when updates start, so the signal timeout counts from that moment.
     */
    private var lastFixElapsed = 0L
    private var gpsSignalMissing = false
    private var gpsEnabled = true

    /**
     * Failures are ignored; the signal check reports a missing signal once no fix has been
     * accepted for GPS_SIGNAL_TIMEOUT_MILLIS.
     */
    private val locationCallback = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) = addLocations(result.locations)
        override fun onFailure(exception: Exception) {}
    }

    /**
     * Reposts itself every TICK_MILLIS until stopUpdates removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateTimes()
            checkGpsSignal()
            notifyData()
            handler.postDelayed(this, TICK_MILLIS)
        }
    }

    /**
     * Keeps an existing engine; without one, startUpdates requests no fixes and only the tick
     * runs.
     */
    fun initialize() {
        if (locationEngine == null) locationEngine = LocationEngineProvider.getBestLocationEngine(context)
    }

    /**
     * stopUpdates runs before the engine is dropped, since removing the callback needs the engine;
     * state and data stay as they are.
     */
    fun release() {
        stopUpdates()
        listeners.clear()
        locationEngine = null
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun start() {
        val previous = state
        if (previous == State.STARTED) return
        if (previous == State.STOPPED) {
            data = DataCollectorBundle()
            locations.clear()
            smoothedAltitude = null
            altitudeReference = null
            csvWriter = if (developerModeActive) DataCsvWriter(context) else null
        } else {
            // Adds the length of the pause; for example, paused at 100000 ms and resumed at 130000
            // ms adds 30000 ms.
            data.pausedMilliseconds += SystemClock.elapsedRealtime() - data.pausedSinceMilliseconds
            data.pausedSinceMilliseconds = 0
        }
        // A pause is not bridged: the first fix after it adds no distance or time.
        lastFix = null
        state = State.STARTED
        startUpdates()
        notifyState(previous)
        notifyData()
    }

    fun pause() {
        if (state != State.STARTED) return
        // Runs while state is still STARTED, so updateTimes counts the last running span before
        // the pause.
        stopUpdates()
        // The pause start; a later start or stop adds the time since then to pausedMilliseconds.
        data.pausedSinceMilliseconds = SystemClock.elapsedRealtime()
        state = State.PAUSED
        notifyState(State.STARTED)
        notifyData()
    }

    fun stop() {
        val previous = state
        if (previous == State.STOPPED) return
        stopUpdates()
        // From STARTED, stopUpdates has already counted the last running span; from PAUSED the
        // open pause is closed here.
        if (previous == State.PAUSED) {
            data.pausedMilliseconds += SystemClock.elapsedRealtime() - data.pausedSinceMilliseconds
        }
        data.pausedSinceMilliseconds = 0
        data.isMoving = false
        state = State.STOPPED
        notifyState(previous)
        notifyData()
    }

    /** Continues a recording from its saved figures and fixes, in the given state. */
    fun recover(data: DataCollectorBundle, locations: List<Location>, state: State) {
        // Stops the engine and the tick before the data is replaced.
        stopUpdates()
        val previous = this.state
        // Copied so later fixes never change the caller's bundle.
        this.data = copyOf(data)
        // The pause is counted from now, so the time before recovery counts as neither pause nor
        // recording.
        if (state == State.PAUSED) this.data.pausedSinceMilliseconds = SystemClock.elapsedRealtime()
        this.locations.clear()
        this.locations.addAll(locations)
        lastFix = null
        // Smoothing and the counting level resume from the last saved fix with an altitude, taken
        // unsmoothed.
        smoothedAltitude = locations.lastOrNull { it.hasAltitude() }?.altitude
        altitudeReference = smoothedAltitude
        this.state = state
        if (state == State.STARTED) startUpdates()
        // A state notice only on an actual change, but figures and the whole fix list are always
        // published.
        if (previous != state) notifyState(previous)
        notifyData()
        if (locations.isNotEmpty()) listeners.toList().forEach { it.onLocationsUpdated(locations.toList()) }
    }

    private fun startUpdates() {
        runningSince = SystemClock.elapsedRealtime()
        lastFixElapsed = runningSince
        val engine = locationEngine
        if (engine != null && LastKnownLocations.isAvailable(context)) {
            try {
                // Asks for a fix every TICK_MILLIS, but no faster than every 500 ms.
                engine.requestLocationUpdates(
                    LocationEngineRequest.Builder(TICK_MILLIS)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                        .setFastestInterval(TICK_MILLIS / 2)
                        .build(),
                    locationCallback, Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
            }
        }
        // Removing first keeps a single tick even when updates start twice.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MILLIS)
    }

    private fun stopUpdates() {
        // Only a started collector counts time, so paused time never enters recordedMilliseconds;
        // callers must call this before leaving STARTED.
        if (state == State.STARTED) updateTimes()
        locationEngine?.removeLocationUpdates(locationCallback)
        handler.removeCallbacks(tick)
    }

    private fun updateTimes() {
        val now = SystemClock.elapsedRealtime()
        // For example, runningSince 10000 and now 11000 adds 1000 ms.
        data.recordedMilliseconds += now - runningSince
        runningSince = now
        data.totalAverageSpeed = speedOver(data.recordedMilliseconds)
    }

    /**
     * Metres per second over the given span; a span of zero gives 0.
     */
    private fun speedOver(millis: Long) = if (millis > 0) data.totalDistance / (millis / 1000.0) else 0.0

    private fun checkGpsSignal() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val enabled = manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        // With GPS off or no manager the signal counts as missing; for example, a last fix at
        // 100000 ms and now 121000 ms is 21000 ms, over the 20000 ms timeout.
        val missing = !enabled || SystemClock.elapsedRealtime() - lastFixElapsed > GPS_SIGNAL_TIMEOUT_MILLIS
        // Listeners hear only when one of the two flags changes.
        if (missing != gpsSignalMissing || enabled != gpsEnabled) {
            gpsSignalMissing = missing
            gpsEnabled = enabled
            listeners.toList().forEach { it.onGPSSignalStateChanged(missing, enabled) }
        }
    }

    /** Takes the fixes of one engine result; only a started collector records. */
    internal fun addLocations(fixes: List<Location>) {
        if (state != State.STARTED) return
        // Each fix is judged in order, and accept moves lastFix, so a batch is checked against its
        // own earlier fixes.
        val accepted = fixes.filter { accept(it) }
        if (accepted.isEmpty()) return
        lastFixElapsed = SystemClock.elapsedRealtime()
        // A fix after a lost signal clears the state at once instead of at the next tick.
        if (gpsSignalMissing) checkGpsSignal()
        listeners.toList().forEach { it.onLocationsUpdated(accepted) }
        notifyData()
    }

    private fun accept(location: Location): Boolean {
        // Fixes without an accuracy pass; only a stated accuracy over 50 m rejects.
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_METERS) return false
        val previous = lastFix
        // Rejects duplicates and fixes out of order, which also keeps seconds below above zero.
        if (previous != null && location.time <= previous.time) return false

        val wasLowSpeed = data.isLowSpeed
        if (previous != null) {
            val seconds = (location.time - previous.time) / 1000.0
            val distance = previous.distanceTo(location).toDouble()
            // Without a reported speed it is distance over time; for example, 10 m in 2 s gives 5
            // m/s.
            val speed = if (location.hasSpeed()) location.speed.toDouble() else distance / seconds
            data.totalDistance += distance
            data.acceleration = (speed - data.currentSpeed) / seconds
            data.currentSpeed = speed
            data.isMoving = speed >= MOVING_SPEED
            // Moving time comes from the fixes' own timestamps, not from the clock.
            if (data.isMoving) data.movedMilliseconds += location.time - previous.time
            data.isLowSpeed = speed < LOW_SPEED
            data.bearing = if (location.hasBearing()) location.bearing else previous.bearingTo(location)
            updateAltitude(location, seconds)
        } else {
            // The first fix after start or recover adds no distance, and the speed figures keep
            // their earlier values.
            updateAltitude(location, 0.0)
        }
        if (data.currentSpeed > data.maxSpeed) data.maxSpeed = data.currentSpeed
        data.averageSpeed = speedOver(data.movedMilliseconds)
        data.totalAverageSpeed = speedOver(data.recordedMilliseconds)
        // For example, 2 m/s gives 120 m/min and 1/120 min/m; a speed of zero gives 0 for both.
        data.metersPerMinute = data.currentSpeed * 60
        data.minutesPerMeter = if (data.metersPerMinute > 0) 1 / data.metersPerMinute else 0.0
        data.averageMetersPerMinute = data.averageSpeed * 60
        data.averageMinutesPerMeter = if (data.averageMetersPerMinute > 0) 1 / data.averageMetersPerMinute else 0.0
        data.latitude = location.latitude
        data.longitude = location.longitude
        data.gpsAccuracy = location.accuracy
        // For example, an accuracy of 8 m gives 3, and a fix without an accuracy gives 0.
        data.gpsSignalStrength = when {
            !location.hasAccuracy() -> 0
            location.accuracy <= 5 -> 4
            location.accuracy <= 10 -> 3
            location.accuracy <= 25 -> 2
            else -> 1
        }

        // Runs before the fix is added, so the writer gets the earlier fixes only, with 0 when no
        // altitude is known yet.
        csvWriter?.writeLocation(location, locations.toList(), (smoothedAltitude ?: 0.0).toFloat())
        locations.add(location)
        lastFix = location
        // Listeners hear once per fix that moves the speed across LOW_SPEED.
        if (wasLowSpeed != data.isLowSpeed) {
            listeners.toList().forEach { it.onTrackingThresholdCrossed(data.isLowSpeed) }
        }
        return true
    }

    /**
     * The altitude is smoothed, and ascent and descent grow only once the smoothed altitude has
     * moved [ALTITUDE_THRESHOLD_METERS] away from the last counted level, so noise adds nothing.
     */
    private fun updateAltitude(location: Location, seconds: Double) {
        // A fix without an altitude leaves smoothing, the extremes and the counts unchanged.
        if (!location.hasAltitude()) return
        val previous = smoothedAltitude
        // Half way to the new reading; for example, 100 then 110 gives 105.
        val smoothed = if (previous == null) location.altitude else previous + (location.altitude - previous) * ALTITUDE_SMOOTHING
        smoothedAltitude = smoothed
        // Seeds the extremes on the first altitude when both are still 0; otherwise minOf against
        // 0 would keep the minimum at 0 for a recording above sea level.
        if (previous == null && data.minAltitude == 0.0 && data.maxAltitude == 0.0) {
            data.minAltitude = smoothed
            data.maxAltitude = smoothed
        }
        data.minAltitude = minOf(data.minAltitude, smoothed)
        data.maxAltitude = maxOf(data.maxAltitude, smoothed)
        data.currentAltitude = smoothed
        data.climbRate = if (previous != null && seconds > 0) (smoothed - previous) / seconds else 0.0
        val reference = altitudeReference
        if (reference == null) {
            altitudeReference = smoothed
        } else if (abs(smoothed - reference) >= ALTITUDE_THRESHOLD_METERS) {
            if (smoothed > reference) data.totalAscent += smoothed - reference else data.totalDescent += reference - smoothed
            altitudeReference = smoothed
        }
    }

    private fun notifyState(previous: State) {
        listeners.toList().forEach { it.onStateChanged(previous, state) }
    }

    private fun notifyData() {
        // latestData builds a separate copy for each listener.
        listeners.toList().forEach { it.onDataUpdated(latestData) }
    }

    companion object {
        private const val TICK_MILLIS = 1000L
        private const val GPS_SIGNAL_TIMEOUT_MILLIS = 20_000L
        private const val MAX_ACCURACY_METERS = 50f
        /** m/s: below it the user stands still. */
        private const val MOVING_SPEED = 0.5
        /** m/s: below it the map just follows, above it follows with heading. */
        private const val LOW_SPEED = 2.0
        private const val ALTITUDE_SMOOTHING = 0.5
        private const val ALTITUDE_THRESHOLD_METERS = 3.0

        /**
         * A round trip through a Parcel builds a separate bundle; pausedSinceMilliseconds is set
         * on it directly after reading.
         */
        private fun copyOf(bundle: DataCollectorBundle): DataCollectorBundle {
            val parcel = Parcel.obtain()
            return try {
                bundle.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                DataCollectorBundle.CREATOR.createFromParcel(parcel)
                    .also { it.pausedSinceMilliseconds = bundle.pausedSinceMilliseconds }
            } finally {
                // Recycled in finally, so the parcel goes back to the pool even when writing or
                // reading throws.
                parcel.recycle()
            }
        }
    }
}
