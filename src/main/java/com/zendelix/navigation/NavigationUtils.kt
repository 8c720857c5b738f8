package com.zendelix.navigation

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.formatter.Formatter
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Reading a navigation route: its crossings (point features whose properties hold a [Crossing]),
 * its meta texts and default speed, and the texts, icons and distances shown or spoken for it.
 */
object NavigationUtils {

    /** The notices of a route: its meta "texts" may hold each under [rawValue], else [fallbackResId] is used. */
    enum class MetaTextKey(val rawValue: String, @StringRes val fallbackResId: Int) {
        BESIDE_THE_TRACK("besideTheTrack", R.string.navigation_beside_the_track),
        FAR_OFF_THE_TRACK("farOffTheTrack", R.string.navigation_far_off_the_track),
        BACK_ON_THE_TRACK("backOnTheTrack", R.string.navigation_back_on_the_track),
        WRONG_DIRECTION("wrongDirection", R.string.navigation_wrong_direction),
        CLAUSE_LINKAGE("clauseLinkage", R.string.navigation_clause_linkage),
        TRACK_AHEAD("trackAhead", R.string.navigation_track_ahead),
        TRACK_RIGHT("trackRight", R.string.navigation_track_right),
        TRACK_BEHIND("trackBehind", R.string.navigation_track_behind),
        TRACK_LEFT("trackLeft", R.string.navigation_track_left),
    }

    @StringRes val ENDED_NAVIGATION_HEAD_RES_ID = R.string.navigation_ended_head
    @StringRes val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.navigation_ended_destination_reached_head
    @StringRes val ENDED_NAVIGATION_TEXT_RES_ID = R.string.navigation_ended_text
    @StringRes val PROCEED_TEXT_RES_ID = R.string.navigation_proceed
    @StringRes val STOP_TEXT_RES_ID = R.string.navigation_stop

    private fun crossingOf(feature: GeoJsonFeature): Crossing? {
        if (feature.properties?.has("announcement") != true) return null
        return try {
            ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties, Crossing::class.java)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * A crossing feature, optionally one announced on [outputChannel] (an announcement without
     * channels counts for all) and with a sign of [signCode].
     */
    @JvmStatic
    @JvmOverloads
    fun isCrossingFeature(feature: GeoJsonFeature, outputChannel: OutputChannel? = null, signCode: Sign.Code? = null): Boolean {
        val announcement = crossingOf(feature)?.announcement ?: return false
        val channels = announcement.outputChannels.orEmpty()
        return (outputChannel == null || channels.isEmpty() || channels.contains(outputChannel)) &&
            (signCode == null || announcement.sign?.code == signCode)
    }

    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson?): Boolean =
        geoJson != null && GeoJsonUtils.normalize(geoJson).features.any { isCrossingFeature(it) }

    /** The speed (m/s) the route's meta length and duration (minutes) assume, or null. */
    @JvmStatic
    fun getDefaultSpeed(route: GeoJsonFeatureCollection): Double? {
        val length = GeoJsonUtils.getMetaValueAsDouble(route, "length") ?: return null
        val minutes = GeoJsonUtils.getMetaValueAsDouble(route, "duration") ?: return null
        return if (minutes > 0) length / (minutes * 60) else null
    }

    @JvmStatic
    fun getMetaText(context: Context, route: GeoJsonFeatureCollection?, key: MetaTextKey): String {
        val meta = route?.get("meta")
        val text = meta?.let { ObjectMappers.getSharedMapper().valueToTree<JsonNode>(it) }
            ?.path("texts")?.path(key.rawValue)?.textValue()
        return text ?: context.getString(key.fallbackResId)
    }

    /** The side of the track, from its bearing relative to the heading (degrees, clockwise). */
    @JvmStatic
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        val normalized = ((angle % 360f) + 540f) % 360f - 180f
        return when {
            normalized >= -45f && normalized <= 45f -> MetaTextKey.TRACK_AHEAD
            normalized > 45f && normalized < 135f -> MetaTextKey.TRACK_RIGHT
            normalized < -45f && normalized > -135f -> MetaTextKey.TRACK_LEFT
            else -> MetaTextKey.TRACK_BEHIND
        }
    }

    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: Formatter, distance: Float, precision: Double = Double.NaN): String =
        formatter.lengthFormatter.fromMeters(distance.toDouble(), precision)

    /** The text with its "{value}" filled with the distance, or null without a usable distance. */
    @JvmStatic
    fun formatTextWithDistanceValue(formatter: Formatter, text: String?, distance: Double): String? {
        if (text == null || distance.isNaN() || distance < 0) return null
        return text.replace("{value}", formatDistance(formatter, distance.toFloat(), 10.0))
    }

    @DrawableRes
    @JvmStatic
    fun drawableForSign(sign: Sign?): Int = when (sign?.code) {
        Sign.Code.START -> R.drawable.ic_sign_start
        Sign.Code.STRAIGHT -> R.drawable.ic_sign_straight
        Sign.Code.LEFT, Sign.Code.RIGHT -> R.drawable.ic_sign_right
        Sign.Code.FINISH -> R.drawable.ic_sign_finish
        else -> 0
    }

    /** Left turns show the right-turn icon mirrored. */
    @JvmStatic
    fun shouldFlipSign(sign: Sign?): Boolean = sign?.code == Sign.Code.LEFT

    /** The language navigation texts are asked for when the route has none in the user's. */
    @JvmStatic
    fun fallbackLanguage(context: Context): String = context.getString(R.string.app__system_language_code)
}
