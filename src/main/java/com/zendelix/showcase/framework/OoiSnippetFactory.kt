/*
 * Turns points, search suggestions, planned segments, buddy beacons and offline maps into
 * OtherSnippet objects, so they can be shown like content objects. Each builder picks an id, a
 * title and a point, and attaches a data object that marks the snippet's kind. Plain places all
 * pass through the private location helper, which gives a random UUID when no id is known. Titles
 * fall back to coordinates formatted by coordinatesOf when nothing better is present.
 */
package com.zendelix.showcase.framework

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.formatter.Formatter
import com.zendelix.geo.GeoAddress
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.tourplanner.SegmentPointMapping
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import java.util.UUID

/** Snippets (of type OTHER) for places that are no content object: points, suggestions, planned points. */
object OoiSnippetFactory {

    /**
     * Coordinate and place suggestions carry no id, so each call gets a new random id, and two
     * snippets for the same point differ in id.
     */
    @JvmStatic
    fun create(suggestion: CoordinateSuggestion): OoiSnippet = location(null, suggestion.title, suggestion.point, null, null)

    @JvmStatic
    fun create(suggestion: LocationSuggestion): OoiSnippet = location(null, suggestion.title, suggestion.point, null, null)

    /** The suggested object's place under its id, until its own snippet is loaded. */
    @JvmStatic
    fun create(suggestion: OoiSuggestion): OoiSnippet = location(suggestion.id, suggestion.title, suggestion.point, null, null)

    /** A point titled with its address, else its coordinates ("current location" for the user's own). */
    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        point: ApiLocation,
        address: GeoAddress? = null,
        isOwnPosition: Boolean = false,
        coordinatesItems: List<CoordinatesItem>? = null
    ): OoiSnippet {
        // Own position takes precedence over an address: with isOwnPosition true the title is the
        // current_location string, yet a given address still goes into the data. With no address,
        // the formatted coordinates are used.
        val title = when {
            isOwnPosition -> context.getString(R.string.current_location)
            else -> address?.title() ?: coordinatesOf(context, point)
        }
        return location(null, title, point, address?.let { LocationConverter.convert(it) }, coordinatesItems)
    }

    /** The point of a planned segment that a map tap or drag hit. */
    @JvmStatic
    fun create(context: Context, mapping: SegmentPointMapping): OoiSnippet =
        OtherSnippet.builder()
            .id(UUID.randomUUID().toString())
            .title(coordinatesOf(context, mapping.location))
            .point(mapping.location)
            .data(
                SegmentPointSnippetData.builder()
                    .segmentId(mapping.segment.id)
                    .segmentInputType(mapping.segment.meta.inputType)
                    .tolerance(mapping.tolerance)
                    .pointIndex(mapping.pointIndex)
                    .build()
            )
            .build()

    /** A buddy's last position, titled with the buddy's name, under the beacon's id. */
    @JvmStatic
    fun createSnippet(beacon: BuddyBeacon): OoiSnippet =
        OtherSnippet.builder()
            .id(beacon.id)
            .title(beacon.message?.buddy?.let { listOfNotNull(it.firstName, it.lastName).joinToString(" ") })
            .point(beacon.message?.point)
            .data(BuddyBeaconSnippetData.builder().buddyBeacon(beacon).build())
            .build()

    /** The planned point that starts the segment, under the segment's id; null without a point. */
    @JvmStatic
    fun fromSegment(context: Context, index: Int, segment: Segment): OoiSnippet? {
        // A segment without a point yields no snippet, so callers must handle a null result.
        val point = segment.point ?: return null
        val meta = segment.meta
        // Title precedence: the waypoint's own title, then its address title, then the marker
        // character for index followed by the formatted coordinates. An untitled segment without
        // an address still gets a label tied to its position.
        val title = meta.title ?: meta.address?.let { LocationConverter.addressTitle(it) }
            ?: "${TourPlannerViewModel.markerChar(index)}: ${coordinatesOf(context, point)}"
        // The snippet id is the segment id, so the same segment always maps to the same id.
        // meta.title is passed on as waypointTitle, so the data holds null when the title was
        // derived.
        return OtherSnippet.builder()
            .id(segment.id)
            .title(title)
            .point(point)
            .data(
                SegmentSnippetData.builder()
                    .segmentId(segment.id)
                    .waypointTitle(meta.title)
                    .waypointDescription(meta.waypointDescription)
                    .waypointIconName(meta.waypointIcon)
                    .build()
            )
            .build()
    }

    /** An offline map over all its areas, with its region and source patterns when it is on this device. */
    @JvmStatic
    fun create(context: Context, offlineMap: OfflineMap, region: Pair<OfflineRegion, Set<String>>?): OoiSnippet {
        // Both corners of every bounding box are pooled, and null corners are dropped. For
        // example, two boxes with both corners give four points and one box that covers them all.
        val corners = offlineMap.boundingBoxes.orEmpty().flatMap { listOfNotNull(it.southWest, it.northEast) }
        // With no corners there is no box, and then the snippet point below is null too.
        val bbox = if (corners.isEmpty()) null else BoundingBox.builder().points(corners).build()
        // region is null when the map is not on the device, which leaves the local id and the
        // source patterns null.
        return OtherSnippet.builder()
            .id(offlineMap.id)
            .title(offlineMap.title)
            .bbox(bbox)
            .point(bbox?.center)
            .data(
                OfflineMapSnippetData.builder()
                    .offlineMap(offlineMap)
                    .localOfflineMapId(region?.first?.id?.toString())
                    .localOfflineMapSourcesRegularExpressions(region?.second?.toList())
                    .build()
            )
            .build()
    }

    /**
     * Shared by the suggestion and point builders; a null id is replaced by a random UUID, so
     * every snippet built here has one.
     */
    private fun location(id: String?, title: String?, point: ApiLocation?, address: com.zendelix.sdk.objects.ooi.Address?, coordinatesItems: List<CoordinatesItem>?): OoiSnippet =
        OtherSnippet.builder()
            .id(id ?: UUID.randomUUID().toString())
            .title(title)
            .point(point)
            .data(LocationSnippetData.builder().address(address).coordinateItems(coordinatesItems).build())
            .build()

    /**
     * A formatter is created from the context on each call and turns latitude and longitude into
     * one string.
     */
    private fun coordinatesOf(context: Context, point: ApiLocation): String =
        Formatter.create(context).coordinateFormatter.fromLatLng(point.latitude, point.longitude).format()
}
