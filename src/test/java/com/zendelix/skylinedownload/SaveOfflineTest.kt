package com.zendelix.skylinedownload

import com.zendelix.skyline.misc.SkylineDataUtils
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveOfflineTest {

    @Test
    fun savesTheSkylineTilesAroundAnAreaAndDeletesThem() {
        StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val saveOffline = SaveOffline(context)
        var progress = 0
        saveOffline.listener = object : SaveOfflineProgress {
            override val isCancelled = false
            override fun onProgress(count: Int) { progress = count }
            override fun onError() {}
            override fun onComplete() {}
        }
        // Lindtal, widened by 35.2 km: latitudes 47.12..47.80, longitudes 10.55..11.57
        saveOffline.addBounds(47.48, 11.10, 47.44, 11.02)
        assertEquals(setOf("N47E010", "N47E011"), saveOffline.heightTiles)
        assertEquals(4, saveOffline.getTotalCount())

        assertTrue(saveOffline.saveForOffline())
        assertEquals(4, progress)
        // the seed grid's south-west corner (47.4, 11.0) lies 2045 m high
        val tile = File(context.filesDir, "skyline/height/N47E011.json").readText()
        assertTrue(tile, tile.contains("[11.0,47.4,2045"))
        assertTrue(File(context.filesDir, "skyline/label/N47E011.json").exists())

        SkylineDataUtils.newInstance().deleteAllSkylineData()
        assertFalse(File(context.filesDir, "skyline/label/N47E011.json").exists())
    }
}
