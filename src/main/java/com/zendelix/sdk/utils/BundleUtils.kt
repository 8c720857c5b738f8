/*
 * Stores SDK objects in an Android Bundle as JSON strings made by the shared Jackson mapper, and
 * turns them back into objects of the asked type. Writers go through put, and each typed getter
 * delegates to the private get, so a key reads back only a string put stored or JSON of a
 * compatible shape.
 */
package com.zendelix.sdk.utils

import android.os.Bundle
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.search.GeoRegion

/** SDK objects in a [Bundle], kept as their JSON. */
object BundleUtils {

    /** Puts [value] under [key] (a null value removes the key); returns the bundle. */
    @JvmStatic
    fun put(bundle: Bundle, key: String, value: Any?): Bundle = bundle.apply {
        // A null value removes the key instead of storing anything, so a later getter for that key
        // finds no string and returns null.
        if (value == null) remove(key) else putString(key, ObjectMappers.getSharedMapper().writeValueAsString(value))
    }

    @JvmStatic
    fun putCategories(bundle: Bundle, key: String, categories: List<Category>?): Bundle = put(bundle, key, categories)

    /**
     * Inline with a reified T, the anonymous TypeReference keeps the full generic type, so list
     * getters parse into List<Image> or List<Category> rather than untyped maps; malformed JSON
     * makes readValue throw, and nothing here catches it.
     */
    private inline fun <reified T> get(bundle: Bundle, key: String): T? =
        bundle.getString(key)?.let { ObjectMappers.getSharedMapper().readValue(it, object : TypeReference<T>() {}) }

    @JvmStatic fun getApiLocation(bundle: Bundle, key: String): ApiLocation? = get(bundle, key)
    @JvmStatic fun getGeoRegion(bundle: Bundle, key: String): GeoRegion? = get(bundle, key)
    @JvmStatic fun getDocument(bundle: Bundle, key: String): Document? = get(bundle, key)
    @JvmStatic fun getRatingDetails(bundle: Bundle, key: String): RatingDetails? = get(bundle, key)
    @JvmStatic fun getRatingInfo(bundle: Bundle, key: String): RatingInfo? = get(bundle, key)
    @JvmStatic fun getPlatformDataObject(bundle: Bundle, key: String): PlatformDataObject? = get(bundle, key)
    @JvmStatic fun getSuggestQuery(bundle: Bundle, key: String): SuggestQuery? = get(bundle, key)
    @JvmStatic fun getImages(bundle: Bundle, key: String): List<Image>? = get(bundle, key)
    @JvmStatic fun getCategories(bundle: Bundle, key: String): List<Category>? = get(bundle, key)
}
