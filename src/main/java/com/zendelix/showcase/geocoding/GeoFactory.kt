/*
 * Converts map areas between the Mapbox LatLngBounds, the SDK BoundingBox and GeoRegion
 * representations. Each function only reorders corner coordinates, so north, south, east and west
 * map across directly. GeoRegion values receive a location factory that builds plain Location
 * objects holding just latitude and longitude.
 */
package com.zendelix.showcase.geocoding

import android.location.Location
import com.zendelix.showcase.framework.util.LocationConverter.toLatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.geo.GeoRegion
import com.zendelix.geo.ILocationFactory
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.util.LocationConverter

object GeoFactory {

    @JvmStatic
    fun regionFromLatLngBounds(bounds: LatLngBounds): GeoRegion {
        // GeoRegion takes its arguments in north, south, east, west order.
        return GeoRegion(locationFactory(), bounds.latNorth, bounds.latSouth, bounds.lonEast, bounds.lonWest)
    }

    @JvmStatic
    fun regionFromBoundingBox(boundingBox: BoundingBox): GeoRegion {
        return GeoRegion(locationFactory(), boundingBox.northEast.latitude, boundingBox.southWest.latitude,
            boundingBox.northEast.longitude, boundingBox.southWest.longitude)
    }

    @JvmStatic
    fun bboxFromLatLngBounds(bounds: LatLngBounds): BoundingBox {
        // BoundingBox takes the south-west corner first and then the north-east corner.
        return BoundingBox(bounds.latSouth, bounds.lonWest, bounds.latNorth, bounds.lonEast)
    }

    @JvmStatic
    fun latLngBoundsFromBbox(boundingBox: BoundingBox): LatLngBounds {
        return LatLngBounds.Builder()
                .include(boundingBox.southWest.toLatLng())
                .include(boundingBox.northEast.toLatLng())
                .build()
    }

    /**
     * Create a [LatLngBounds] that covers all given bounding boxes.
     */
    @JvmStatic
    fun latLngBoundsFromBoundingBoxes(boundingBoxes: List<BoundingBox>): LatLngBounds {
        // The builder grows to cover every included corner; for example, boxes SW(10,20) NE(11,21)
        // and SW(12,18) NE(13,19) give south 10, west 18, north 13, east 21.
        val builder = LatLngBounds.Builder()
        for (bbox in boundingBoxes) {
            builder.include(bbox.southWest.toLatLng())
            builder.include(bbox.northEast.toLatLng())
        }
        return builder.build()
    }

    @JvmStatic
    private fun locationFactory(): ILocationFactory {
        // A new factory is created on each call, and the Locations it returns have only their
        // coordinates set.
        return object : ILocationFactory {
            override fun createLocation(lat: Double, lon: Double): Location {
                val location = Location("")
                location.latitude = lat
                location.longitude = lon
                return location
            }
        }
    }

}
