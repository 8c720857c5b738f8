package com.zendelix.showcase.wear

import android.graphics.BitmapFactory
import android.os.Looper
import com.zendelix.standin.wear.Watch
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearMapProviderTest {
    @Test
    fun watchGetsTheMapStyleAndItsTiles() {
        val context = RuntimeEnvironment.getApplication()
        Watch.connect(true)
        WearMapProvider.onMapChanged(context, "https://localhost/map/style/summer.json?overlays=SLOPES")
        val id = Watch.request(TileRequest.PATH, TileRequest.TileDetails("https://localhost/map/style/summer.json", 8716, 5762, 14).toBytes())
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        val received = Watch.received()
        assertEquals("https://localhost/map/style/summer.json", MapDetails.fromBytes(received.first { it.path == MapDetailsWearRequest.PATH }.payload).style)
        val tile = received.first { it.requestId == id }
        val bitmap = BitmapFactory.decodeByteArray(tile.payload, 0, tile.payload.size)
        assertEquals(256, bitmap.width)
        assertEquals(256, bitmap.height)
    }
}
