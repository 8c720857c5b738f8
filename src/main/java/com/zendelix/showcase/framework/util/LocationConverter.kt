package com.zendelix.showcase.framework.util

import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.RoutingModule
import android.content.Context
import android.location.Geocoder
import android.location.Location
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.geo.GeoAddress
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.ClientEdit
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The app's small helpers around locations, paths and data-object builders, and the check whether
 * a fragment may still change its children.
 */
object LocationConverter {

    /**
     * Whether the fragment may commit transactions: added, not detached or being removed, its state
     * not saved and its activity not finishing.
     */
    @JvmStatic
    fun canCommitTransaction(fragment: Fragment): Boolean =
        fragment.isAdded && !fragment.isDetached && !fragment.isRemoving && !fragment.isStateSaved &&
            fragment.activity?.isFinishing == false

    // Locations

    @JvmStatic
    fun Location.toApiLocation(): ApiLocation =
        if (hasAltitude()) ApiLocation(latitude, longitude, altitude) else ApiLocation(latitude, longitude)

    @JvmStatic
    fun LatLng.toApiLocation(): ApiLocation =
        if (altitude.isNaN() || altitude == 0.0) ApiLocation(latitude, longitude) else ApiLocation(latitude, longitude, altitude)

    @JvmStatic
    fun ApiLocation.toLocation(): Location = Location("").also {
        it.latitude = latitude
        it.longitude = longitude
        if (hasAltitude()) it.altitude = altitude
    }

    @JvmStatic
    fun ApiLocation.toLatLng(): LatLng =
        if (hasAltitude()) LatLng(latitude, longitude, altitude) else LatLng(latitude, longitude)

    /** A GeoJSON point at the location. */
    @JvmStatic
    fun ApiLocation.toGeoJson(): GeoJson = Point.builder().coordinates(this).build()

    // Builders of values that may be missing

    @JvmStatic
    fun Texts?.toTextsBuilder(): Texts.Builder = this?.newBuilder() ?: Texts.builder()

    @JvmStatic
    fun toMetaBuilder(meta: Segment.Meta?): Segment.Meta.Builder = meta?.newBuilder() ?: Segment.Meta.builder()

    @JvmStatic
    fun toMetaBuilder(meta: TourPath.Meta?): TourPath.Meta.Builder = meta?.newBuilder() ?: TourPath.Meta.builder()

    @JvmStatic
    fun toMetaBuilder(meta: Meta?): Meta.Builder = meta?.newBuilder() ?: Meta.builder()

    @JvmStatic
    fun routingBuilder(routing: Routing?): Routing.Builder = routing?.newBuilder() ?: Routing.builder()

    @JvmStatic
    fun ClientEdit?.clientEditBuilder(): ClientEdit.Builder = this?.newBuilder() ?: ClientEdit.builder()

    @JvmStatic
    fun RatingInfo?.ratingInfoBuilder(): RatingInfo.Builder = this?.newBuilder() ?: RatingInfo.builder()

    @JvmStatic
    fun seasonBuilder(season: Season?): Season.Builder = season?.newBuilder() ?: Season.builder()

    @JvmStatic
    fun SignpostInfo?.toBuilder(): SignpostInfo.Builder = this?.newBuilder() ?: SignpostInfo.builder()

    @JvmStatic
    fun Pole?.toBuilder(): Pole.Builder = this?.newBuilder() ?: Pole.builder()

    @JvmStatic
    fun convert(path: TourPath?): TourPath.Builder = path?.newBuilder() ?: TourPath.builder()

    @JvmStatic
    fun convert(metrics: Metrics?): Metrics.Builder = metrics?.newBuilder() ?: Metrics.builder()

    // Texts

    /** A whole number, e.g. for a debug line ("1235" for 1234.6). */
    @JvmStatic
    fun convert(value: Double): String = value.roundToInt().toString()

    @JvmStatic
    fun convert(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    /** The plain text of an API text that may hold HTML. */
    @JvmStatic
    fun convert(text: String?): String = HtmlCompat.fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

    /** The address of a geocoder result. */
    @JvmStatic
    fun convert(address: GeoAddress): Address = Address.builder()
        .street(listOf(address.road, address.houseNumber).filterNot { it.isNullOrBlank() }.joinToString(" ").ifEmpty { null })
        .zipcode(address.postcode)
        .town(address.city)
        .country(address.country)
        .build()

    /** "street, town", whichever parts there are; null for none. */
    @JvmStatic
    fun addressTitle(address: Address): String? =
        listOfNotNull(address.street, address.town).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { null }

    /** The first address line the platform geocoder knows for the point; null without one. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun locationName(point: ApiLocation, context: Context): String? = try {
        if (!Geocoder.isPresent()) null
        else Geocoder(context).getFromLocation(point.latitude, point.longitude, 1)?.firstOrNull()?.getAddressLine(0)
    } catch (e: Exception) {
        null
    }

    // Paths

    /** The index of the segment with the id, -1 when the path has none. */
    @JvmStatic
    fun indexOfSegment(path: TourPath?, id: String?): Int = path?.segments?.indexOfFirst { it.id == id } ?: -1

    /** A segment that carries waypoint data (an icon). */
    @JvmStatic
    fun isWaypoint(segment: Segment): Boolean = segment.meta?.waypointIcon != null

    /** A tour needs at least two points (segments) to be a route. */
    @JvmStatic
    fun isIncomplete(tour: Tour): Boolean = (tour.path?.segments?.size ?: 0) < 2

    @JvmStatic
    fun isIncomplete(track: Track): Boolean = (track.path?.segments?.size ?: 0) < 2

    /** Length, duration and elevation summed over the segments; null for a missing or empty path. */
    @JvmStatic
    fun metricsOf(path: TourPath?): Metrics? {
        val segments = path?.segments?.takeIf { it.isNotEmpty() } ?: return null
        val minAltitude = segments.mapNotNull { it.minAltitude }.minOrNull()
        val maxAltitude = segments.mapNotNull { it.maxAltitude }.maxOrNull()
        return Metrics.builder()
            .length(segments.sumOf { it.length }.roundToInt())
            .duration(Duration.builder().minimal(segments.sumOf { it.duration }).build())
            .elevation(
                Elevation.builder()
                    .ascent(segments.sumOf { it.ascent }.roundToInt())
                    .descent(segments.sumOf { it.descent }.roundToInt())
                    .minAltitude(minAltitude?.roundToInt())
                    .maxAltitude(maxAltitude?.roundToInt())
                    .build()
            )
            .build()
    }

    /** The path with every segment routed for the category (its routing name and default speed). */
    @JvmStatic
    fun pathWithCategory(path: TourPath, category: CategoryTree): TourPath =
        applyCategory(path, category.routing?.categoryName, category.routing?.speed?.default)

    /** The path with the category name and speed in the routing of every segment. */
    @JvmStatic
    fun applyCategory(path: TourPath, categoryName: String?, speed: Double?): TourPath =
        path.newBuilder().segments(path.segments.map { segment ->
            segment.newBuilder().meta(
                toMetaBuilder(segment.meta)
                    .routing(routingBuilder(segment.meta?.routing).categoryName(categoryName).speed(speed).build())
                    .build()
            ).build()
        }).build()

    /** The category with the id in the tree (the tree itself included); null when it has none. */
    @JvmStatic
    fun findCategoryTree(tree: CategoryTree, id: String): CategoryTree? =
        if (tree.id == id) tree else tree.categories.orEmpty().firstNotNullOfOrNull { findCategoryTree(it, id) }

    /** Marks the object as edited on this device (its "clientEdited" member). */
    @JvmStatic
    fun <B : OoiDetailedBuilder<B, *>> applyEditFlag(builder: B, edited: Boolean): B = builder.set("clientEdited", edited)

    /** The routing networks behind the base map's data: OSM for OpenStreetMap data, OAC for other data. */
    @JvmStatic
    fun routingSourcesOf(baseMap: BaseMap?): List<RoutingModule.RoutingSource> =
        baseMap?.mapRoyalties.orEmpty().map {
            if (it.name?.contains("OpenStreetMap") == true) RoutingModule.RoutingSource.OSM else RoutingModule.RoutingSource.OAC
        }.distinct()

    // Content

    /** The worst danger of the current report (the highest band of any danger). */
    @JvmStatic
    fun getDanger(report: AvalancheReport): Danger? = getDanger(report.report)

    @JvmStatic
    fun getDanger(report: Report?): Danger? =
        report?.dangers?.filter { it.dangerLevels != null }?.maxByOrNull { max(it.dangerLevels.bottom, it.dangerLevels.top) }

    @JvmStatic
    fun isOfDataType(snippet: OoiSnippet, type: OtherSnippetData.Type): Boolean =
        (snippet as? OtherSnippet)?.data?.type == type

    /** What the user may do with contents of the type: create them when the account may create. */
    @JvmStatic
    fun getPermissions(user: User?, ooiType: OoiType): Set<Permission> =
        if (user?.permissions?.isCanCreate == true) setOf(Permission.CREATE_OF) else emptySet()
}
