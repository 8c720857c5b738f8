package com.zendelix.wearcommunication.payloads

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapDetailsTest {

    @Test
    fun watchGetsTheStyleWithoutOverlaysAndDefaultSteps() {
        val sent = MapDetails("https://maps.example/style/summer.json?overlays=BUDDY_BEACON&lang=de").apply { innerStep = 5 }
        val received = MapDetails.fromBytes(sent.getByteArray())
        assertEquals("https://maps.example/style/summer.json?lang=de", received.style)
        assertEquals(18, received.innerStep)
        assertEquals(3, received.outerStep)
    }
}
