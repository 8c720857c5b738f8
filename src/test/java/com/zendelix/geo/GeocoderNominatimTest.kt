/*
 * Asks GeocoderNominatim for the address of two points, answered by the StandInServer started
 * first, and checks the fields of the one it knows and the null for the other.
 */
package com.zendelix.geo

import android.location.Location
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeocoderNominatimTest {

    private fun at(lat: Double, lon: Double) = Location("").apply { latitude = lat; longitude = lon }

    @Test
    fun anAddressForAPointComesFromTheServiceHostOfTheManifest() {
        // Started before the geocoder is built so its requests find the server.
        StandInServer.start()
        val geocoder = GeocoderNominatim(RuntimeEnvironment.getApplication())
        // resolve() returns a wider type or null, hence the cast.
        val hut = geocoder.resolve(at(47.4721, 11.0352), 50) as GeoAddress
        assertEquals("Lindach", hut.city)
        assertEquals("6634", hut.postcode)
        assertEquals("Österreich", hut.country)
        // Far from every place the server knows: no address.
        assertNull(geocoder.resolve(at(40.0, 5.0), 50))
    }
}
