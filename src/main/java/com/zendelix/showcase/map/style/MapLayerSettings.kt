package com.zendelix.showcase.map.style

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.showcase.AppAnalytics

/**
 * Stores settings for map layers: a base map, its style and overlays. Each base
 * map can have several overlays that might be displayed independently.
 */
class MapLayerSettings(context: Context) {

    /**
     * All instances open the same preferences file, so a selection written through one instance is
     * seen by every other one and by listeners added through registerListener.
     */
    private val preferences =
        context.getSharedPreferences(MAP_LAYER_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun reset() {
        // Removes every stored selection, so the getters fall back to pre-selected or first
        // accessible entries.
        preferences.edit().clear().apply()
    }

    /**
     * The currently selected base map or the default if the base map
     * that was selected before is not part of the list anymore.
     */
    fun getSelectedBaseMap(summary: UserMaps): BaseMap? = getSelectedBaseMap(summary, true)

    /**
     * The currently selected base map style or the default if the base map style
     * is not part of the list anymore.
     */
    fun getSelectedBaseMapStyle(userMaps: UserMaps): BaseMapStyle? =
        getSelectedBaseMapStyle(userMaps, true)

    /**
     * The currently selected overlays
     */
    fun getSelectedOverlays(userMaps: UserMaps): List<BaseMapOverlay> =
        getSelectedOverlays(userMaps, true)

    /**
     * Returns false only when no base map is accessible or the selected base map has no overlay
     * with this name. A request that would not change the selection still returns true and writes
     * nothing.
     */
    fun trySetOverlayEnabledState(
        userMaps: UserMaps,
        overlayName: BaseMapOverlay.Name,
        enabled: Boolean
    ): Boolean {
        val baseMap = getSelectedBaseMap(userMaps) ?: return false
        baseMap.getOverlayWithName(overlayName) ?: return false
        val selectedStyle = getSelectedBaseMapStyle(userMaps)
        val currentOverlays = getSelectedOverlays(userMaps)
        val isCurrentlySelected = currentOverlays.any { it.overlayName == overlayName }

        if (enabled && !isCurrentlySelected) {
            // The set is stored under the key for the current base map and style, so each style
            // keeps its own overlay choice.
            selectOverlays(
                baseMap,
                selectedStyle,
                currentOverlays.map { it.overlayName.mRawValue }.toSet() + overlayName.mRawValue
            )
        } else if (!enabled && isCurrentlySelected) {
            selectOverlays(
                baseMap,
                selectedStyle,
                currentOverlays.map { it.overlayName.mRawValue }.toSet() - overlayName.mRawValue
            )
        }

        return true
    }

    fun trySetBaseMapAndStyle(
        userMaps: UserMaps,
        baseMapName: String,
        baseMapStyleName: BaseMapStyle.Name?
    ): Boolean {
        // When a style name is given but this base map has no such style, nothing is stored, not
        // even the base map.
        val baseMap: BaseMap? = userMaps.getBaseMap(baseMapName)
        if (baseMap != null) {
            if (baseMapStyleName != null) {
                val baseMapStyle = baseMap.getStyleWithName(baseMapStyleName)
                if (baseMapStyle != null) {
                    selectBaseMap(baseMap)
                    selectBaseMapStyle(baseMap, baseMapStyle)
                    return true
                }
            } else {
                // The style already stored for this base map is left as it is, so its earlier
                // style comes back.
                selectBaseMap(baseMap)
                return true
            }
        }

        return false
    }

    /**
     * Selects a new base map.
     */
    fun selectBaseMap(baseMap: BaseMap) {
        AppAnalytics.setMap(baseMap.name)
        preferences
            .edit()
            .putString(KEY_BASE_MAP, baseMap.getName())
            .apply()
    }

    /**
     * Selects the style for the provided base map.
     */
    fun selectBaseMapStyle(baseMap: BaseMap, baseMapStyle: BaseMapStyle?) {
        AppAnalytics.setMap(baseMap.name, null)
        // A null style stores null, which SharedPreferences treats as removing the key, so the
        // getter falls back to the pre-selected style.
        preferences
            .edit()
            .putString(
                keyBaseMapStyle(baseMap),
                baseMapStyle?.styleName?.mRawValue
            )
            .apply()
    }

    /**
     * Selects overlays for the provided base map and style.
     */
    fun selectOverlays(baseMap: BaseMap, mapStyle: BaseMapStyle?, overlays: List<BaseMapOverlay>) {
        selectOverlays(baseMap, mapStyle, overlays.map { it.overlayName.mRawValue }.toSet())
    }

    private fun selectOverlays(baseMap: BaseMap, mapStyle: BaseMapStyle?, overlayNames: Set<String>) {
        preferences.edit().putStringSet(keySelectedOverlayNames(baseMap, mapStyle), overlayNames).apply()
    }

    /**
     * Fallback order is the saved name, then the first pre-selected map, then the first map. Each
     * candidate must pass hasAccess, and the result is null when none does. With lastUserSelection
     * false the stored name is ignored.
     */
    private fun getSelectedBaseMap(userMaps: UserMaps, lastUserSelection: Boolean): BaseMap? {
        // Prefer the saved/selected base map name if possible
        val selectedSaveName = if (lastUserSelection)
            preferences.getString(KEY_BASE_MAP, null)
        else
            null

        if (selectedSaveName != null) {
            val selected = userMaps.baseMaps.firstOrNull {
                it.name == selectedSaveName && userMaps.hasAccess(it.proFeature, it.payFeature)
            }
            if (selected != null) {
                return selected
            }
        }

        // Prefer the pre-selected map
        val firstPreselected = userMaps.baseMaps.firstOrNull {
            it.isPreselected && userMaps.hasAccess(it.proFeature, it.payFeature)
        }
        if (firstPreselected != null) {
            return firstPreselected
        }

        // Default to the first base map we have permission to access
        return userMaps.baseMaps.firstOrNull {
            userMaps.hasAccess(it.proFeature, it.payFeature)
        }
    }

    /**
     * Styles are stored per base map, so switching base maps brings back each map's own style.
     */
    private fun keyBaseMapStyle(baseMap: BaseMap) = KEY_BASE_MAP_STYLE_ + baseMap.name

    private fun getSelectedBaseMapStyle(userMaps: UserMaps, lastUserSelection: Boolean): BaseMapStyle? {
        val baseMap = getSelectedBaseMap(userMaps, lastUserSelection) ?: return null

        // Prefer the saved/selected base map style name if possible
        val selectedSavedStyleName = if (lastUserSelection)
            preferences.getString(keyBaseMapStyle(baseMap), null)
        else
            null
        if (selectedSavedStyleName != null) {
            val selected = baseMap.styles.firstOrNull {
                it.styleName.mRawValue == selectedSavedStyleName && userMaps.hasAccess(it.proFeature)
            }
            if (selected != null) {
                return selected
            }
        }

        // Prefer the pre-selected base map style
        val firstPreselected = baseMap.styles.firstOrNull {
            it.isPreselected && userMaps.hasAccess(it.proFeature)
        }
        if (firstPreselected != null) {
            return firstPreselected
        }

        // Default to the first base map style we have permission to access
        return baseMap.styles.firstOrNull { userMaps.hasAccess(it.proFeature) }
    }

    private fun getSelectedOverlays(userMaps: UserMaps, lastUserSelection: Boolean): List<BaseMapOverlay> {
        return getSelectedBaseMap(userMaps, lastUserSelection)?.let { baseMap ->
            // Prefer saved overlay names
            val baseMapStyle = getSelectedBaseMapStyle(userMaps, lastUserSelection)
            val selectedSaveNames = if (lastUserSelection)
                preferences.getStringSet(keySelectedOverlayNames(baseMap, baseMapStyle), null)
            else
                null

            // Default to the overlays that are active by default on the style
            baseMap.overlays.filter {
                // A saved set, even an empty one, replaces the style defaults. Only a key that was
                // never written gives the defaults. Saved names that are no longer among the base
                // map's overlays are dropped.
                if (selectedSaveNames != null) {
                    selectedSaveNames.contains(it.overlayName.mRawValue)
                } else {
                    baseMapStyle != null && it.isDefaultActiveOnMapStyle(baseMapStyle.styleName)
                }
            }
        } ?: listOf()
    }

    /**
     * For example, base map "A" with style "B" gives "selected_map_overlay_names_A_B", and without
     * a style it gives "selected_map_overlay_names_A".
     */
    private fun keySelectedOverlayNames(baseMap: BaseMap, mapStyle: BaseMapStyle?) =
        KEY_SELECTED_MAP_OVERLAY_NAMES_ + baseMap.name + (if (mapStyle != null) "_" + mapStyle.styleName.mRawValue else "")

    companion object {
        private const val MAP_LAYER_PREFERENCES_NAME = "MAP_LAYER_PREFERENCES"

        // Saves the selected base map
        private const val KEY_BASE_MAP = "base_map"

        // Prefix for saving the overlay names per base map and style
        private const val KEY_SELECTED_MAP_OVERLAY_NAMES_ = "selected_map_overlay_names_"

        // Prefix for saving the base map style name
        private const val KEY_BASE_MAP_STYLE_ = "base_map_variant_"

        @JvmStatic
        fun from(context: Context): MapLayerSettings {
            return MapLayerSettings(context)
        }

        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            // Uses the same file name as the instance preferences, so the listener sees writes
            // from any MapLayerSettings.
            context.getSharedPreferences(MAP_LAYER_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            context.getSharedPreferences(MAP_LAYER_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
