/*
 * Holds one snapshot of tracking statistics (distance, altitude, speed, pace, timings, GPS
 * position and motion flags) as mutable fields, and moves it through an Android Parcel.
 * writeToParcel writes the fields as a fixed sequence of primitives, and CREATOR rebuilds an
 * instance through the private Parcel constructor, which reads that sequence back. A Parcel stores
 * no field names, so any added, removed or reordered field must change both sides in step, or
 * later values are read into the wrong fields.
 */
package com.zendelix.datacollector

import android.os.Parcel
import android.os.Parcelable

class DataCollectorBundle : Parcelable {
    var totalAscent = 0.0
    var totalDescent = 0.0
    var totalDistance = 0.0
    var minAltitude = 0.0
    var maxAltitude = 0.0
    var currentAltitude = 0.0
    var currentSpeed = 0.0
    var maxSpeed = 0.0
    var averageSpeed = 0.0
    var totalAverageSpeed = 0.0
    var acceleration = 0.0
    var minutesPerMeter = 0.0
    var averageMinutesPerMeter = 0.0
    var metersPerMinute = 0.0
    var averageMetersPerMinute = 0.0
    var climbRate = 0.0
    var bearing = 0f
    var recordedMilliseconds = 0L
    var movedMilliseconds = 0L
    var pausedMilliseconds: Long = 0
    var pausedSinceMilliseconds: Long = 0
    var gpsAccuracy = 0f
    var latitude = 0.0
    var longitude = 0.0
    var gpsSignalStrength = 0
    /**
     * A freshly built bundle starts out as low speed and not moving, while every numeric field
     * starts at zero.
     */
    var isLowSpeed = true
    var isMoving = false
    /**
     * Zero means the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(totalAscent)
        dest.writeDouble(totalDescent)
        dest.writeDouble(totalDistance)
        dest.writeDouble(minAltitude)
        dest.writeDouble(maxAltitude)
        dest.writeDouble(currentAltitude)
        dest.writeDouble(currentSpeed)
        dest.writeDouble(maxSpeed)
        dest.writeDouble(averageSpeed)
        dest.writeDouble(totalAverageSpeed)
        dest.writeDouble(acceleration)
        dest.writeDouble(minutesPerMeter)
        dest.writeDouble(averageMinutesPerMeter)
        dest.writeDouble(metersPerMinute)
        dest.writeDouble(averageMetersPerMinute)
        dest.writeDouble(climbRate)
        dest.writeFloat(bearing)
        dest.writeLong(recordedMilliseconds)
        dest.writeLong(movedMilliseconds)
        dest.writeLong(pausedMilliseconds)
        dest.writeFloat(gpsAccuracy)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeInt(gpsSignalStrength)
        // Parcel has no boolean writer used here, so each flag is written as one byte, 1 for true
        // and 0 for false.
        dest.writeByte((if (isLowSpeed) 1 else 0).toByte())
        dest.writeByte((if (isMoving) 1 else 0).toByte())
    }

    /**
     * The public no-argument constructor leaves every field at its declared default.
     */
    constructor()

    // Reads the fields in the same order writeToParcel writes them
    private constructor(`in`: Parcel) {
        totalAscent = `in`.readDouble()
        totalDescent = `in`.readDouble()
        totalDistance = `in`.readDouble()
        minAltitude = `in`.readDouble()
        maxAltitude = `in`.readDouble()
        currentAltitude = `in`.readDouble()
        currentSpeed = `in`.readDouble()
        maxSpeed = `in`.readDouble()
        averageSpeed = `in`.readDouble()
        totalAverageSpeed = `in`.readDouble()
        acceleration = `in`.readDouble()
        minutesPerMeter = `in`.readDouble()
        averageMinutesPerMeter = `in`.readDouble()
        metersPerMinute = `in`.readDouble()
        averageMetersPerMinute = `in`.readDouble()
        climbRate = `in`.readDouble()
        bearing = `in`.readFloat()
        recordedMilliseconds = `in`.readLong()
        movedMilliseconds = `in`.readLong()
        pausedMilliseconds = `in`.readLong()
        gpsAccuracy = `in`.readFloat()
        latitude = `in`.readDouble()
        longitude = `in`.readDouble()
        gpsSignalStrength = `in`.readInt()
        // Any byte above zero reads as true, so the written 1 gives true and 0 gives false.
        isLowSpeed = `in`.readByte() > 0
        isMoving = `in`.readByte() > 0
    }

    companion object {
        @JvmField val CREATOR =
            object : Parcelable.Creator<DataCollectorBundle> {
                override fun createFromParcel(parcel: Parcel): DataCollectorBundle {
                    return DataCollectorBundle(parcel)
                }

                // Returns an array of the requested size with every slot null, for callers that
                // unparcel arrays of bundles.
                override fun newArray(size: Int): Array<DataCollectorBundle?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
