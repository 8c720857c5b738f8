/*
 * Reverse-geocodes a location by building a query URL, downloading the response over HTTP and
 * parsing the returned JSON into a GeoAddress. resolve drives the chain loadGeocodingResult,
 * parseReverseJson and parseAddress, and each step turns its failures into null, so callers see
 * only a GeoAddress or null. Timeouts are read from the injected provider at request time. The
 * host falls back to the public server when none is given.
 */
package com.zendelix.geo

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.zendelix.framework.utils.ConnectionUtils
import com.zendelix.framework.utils.IoUtils
import com.zendelix.framework.utils.StringUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The OpenStreetMap Nominatim reverse geocoder implementation.
 */
class GeocoderNominatim(private val mTimeoutProvider: TimeoutProvider, private val host: String? = null) : IReverseGeocoder {

    /**
     * Constructs a GeocoderNominatim object obtaining the timeouts via the given context, and the
     * host from the manifest meta-data com.zendelix.sdk.serviceHost when it is set.
     *
     * @param context context used to look up the timeouts and the host
     */
    constructor(context: Context) : this(DefaultTimeoutProvider(context), context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("com.zendelix.sdk.serviceHost"))

    /**
     * radiusInMeters is not read, so the query depends only on the coordinates and the default
     * locale's language.
     */
    override fun resolve(location: Location, radiusInMeters: Int): GeoAddress? {
        val stringBuilder = StringBuilder("https://${host ?: "nominatim.openstreetmap.org"}/reverse?")

        stringBuilder.append("format=json&accept-language=")
        stringBuilder.append(Locale.getDefault().language)
        stringBuilder.append("&lat=")
        // StringBuilder.append(Double) uses Double.toString, which always writes a point as the
        // decimal separator, whatever the locale.
        stringBuilder.append(location.latitude)
        stringBuilder.append("&lon=")
        stringBuilder.append(location.longitude)
        // addressdetails=1 requests the address object that parseAddress requires.
        stringBuilder.append("&zoom=18&addressdetails=1&email=info@trailapp.example")
        Log.d(GeocoderNominatim::class.java.name, "reverse geocoder request: $stringBuilder")

        return parseReverseJson(loadGeocodingResult(stringBuilder))
    }

    private fun loadGeocodingResult(request: StringBuilder): ByteArray? {
        var result: ByteArray? = null
        try {
            val connection = URL(request.toString()).openConnection() as HttpURLConnection
            connection.connectTimeout = mTimeoutProvider.connectTimeout
            connection.readTimeout = mTimeoutProvider.readTimeout

            // For an HTTP error status, reading inputStream throws an IOException, which is caught
            // below, and null is returned.
            val inputStream = connection.inputStream
            val outputStream = ByteArrayOutputStream()
            // The finally block closes the response stream and disconnects even when the copy
            // fails partway.
            try {
                IoUtils.copy(inputStream, outputStream)
            } finally {
                IoUtils.close(inputStream)
                connection.disconnect()
            }

            result = outputStream.toByteArray()
            IoUtils.close(outputStream)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Null on a malformed URL or on any I/O failure, including a timeout.
        return result
    }

    private fun parseReverseJson(data: ByteArray?): GeoAddress? {
        if (data == null) {
            return null
        }

        var geoAddress: GeoAddress? = null
        try {
            val responseString = String(data, Charsets.UTF_8)
            // A body that is not a JSON object throws JSONException and yields null.
            val geocoderData = JSONObject(responseString)
            geoAddress = parseAddress(geocoderData)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return geoAddress
    }

    private fun parseAddress(geocoderData: JSONObject): GeoAddress? {
        var geoAddress: GeoAddress? = null

        try {
            // A missing address, lat or lon throws JSONException, so the result is null, and
            // getDouble also accepts numeric strings. The other fields use optString, which gives
            // an empty string when a key is absent.
            val addressData = geocoderData.getJSONObject("address")
            val latitude = geocoderData.getDouble("lat")
            val longitude = geocoderData.getDouble("lon")
            val displayName = geocoderData.optString("display_name")
            val road = addressData.optString("road")
            val houseNumber = addressData.optString("house_number")
            var city = addressData.optString("city")
            val postCode = addressData.optString("postcode")
            val county = addressData.optString("county")
            val state = addressData.optString("state")
            val country = addressData.optString("country")
            // City falls back to town, then village, then hamlet, and the first one with text
            // wins.
            if (!StringUtils.hasText(city)) {
                city = addressData.optString("town")
            }
            if (!StringUtils.hasText(city)) {
                city = addressData.optString("village")
            }
            if (!StringUtils.hasText(city)) {
                city = addressData.optString("hamlet")
            }

            val geoAddressBuilder = GeoAddress.builder(latitude, longitude)

            // Only the first comma-separated part of display_name is a name candidate. An empty
            // display_name leaves nameData empty once its trailing empty piece is dropped.
            val nameData = displayName.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (nameData.isNotEmpty()) {
                val name = nameData[0]
                // The candidate is kept only when it differs from each of house number, road, city
                // and postcode that has text. For display_name "12, Main Street, Springfield" with
                // house_number "12", the candidate "12" matches, so no name is set.
                if (StringUtils.hasText(name) && (!StringUtils.hasText(houseNumber) || name != houseNumber) && (!StringUtils.hasText(road) || name != road) && (!StringUtils.hasText(city) || name != city) && (!StringUtils.hasText(postCode) || name != postCode)) {
                    geoAddressBuilder.name(name)
                }
            }
            geoAddressBuilder.country(country).state(state).county(county).postcode(postCode).city(city).road(road).houseNumber(houseNumber)

            geoAddress = geoAddressBuilder.build()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return geoAddress
    }

    /**
     * Both timeouts come from ConnectionUtils.timeout and are recomputed on every property read.
     */
    private class DefaultTimeoutProvider(private val context: Context) : TimeoutProvider {
        override val connectTimeout: Int
            get() = ConnectionUtils.timeout(context)

        override val readTimeout: Int
            get() = ConnectionUtils.timeout(context)
    }

}
