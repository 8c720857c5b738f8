/*
 * Turns a map style description into UTF-8 JSON for wear communication and parses it back. The
 * Gson builder skips fields without @Expose, so only style is ever written or read. fromBytes then
 * restores the step defaults and drops the overlays query parameter from the style URL.
 */
package com.zendelix.wearcommunication.payloads

import android.net.Uri

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.nio.charset.StandardCharsets

class MapDetails(@Expose @SerializedName("style") var style: String) : IWearPayload {
    var version: Int = 1
    var innerStep: Int = 18
    var outerStep: Int = 3

    val id: String
        get() = this.style

    override fun getByteArray(): ByteArray = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this).toByteArray(
        StandardCharsets.UTF_8)

    companion object {
        fun fromBytes(bytes: ByteArray): MapDetails {
            val mapDetails = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(String(bytes, StandardCharsets.UTF_8),
                MapDetails::class.java)
            // Reset the step values to their defaults
            mapDetails.innerStep = 18
            // Gson builds this class without running its constructor, since it has no no-arg
            // constructor, so the field initializers may not have run.
            mapDetails.outerStep = 3
            // Strip the overlays parameter from the style URL
            mapDetails.style = removeOverlays(mapDetails.style)
            return mapDetails
        }

        private fun removeOverlays(styleUrl: String): String {
            var uri = Uri.parse(styleUrl)
            uri = removeUriParameter(uri, "overlays")
            return uri.toString()
        }

        // Rebuilds the query from unique names and each name's first value, so
        // "?x=1&overlays=y&x=2" becomes "?x=1".
        private fun removeUriParameter(uri: Uri, key: String): Uri {
            val params: Set<String> = uri.getQueryParameterNames()
            val newUri = uri.buildUpon().clearQuery()
            for (param: String in params) {
                if (param != key) {
                    newUri.appendQueryParameter(param, uri.getQueryParameter(param))
                }
            }
            return newUri.build()
        }
    }
}
