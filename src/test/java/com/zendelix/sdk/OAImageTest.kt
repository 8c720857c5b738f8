package com.zendelix.sdk

import android.graphics.Bitmap
import android.os.Looper
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.standin.StandInServer
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAImageTest {

    private val server = StandInServer.start()
    private val context = RuntimeEnvironment.getApplication()

    private fun <T> await(target: FutureTarget<T>): T {
        // Polls for at most 60 seconds, idling the main looper and sleeping 10 ms each round.
        // target.get() rethrows a failed load, and the missing-image case relies on that.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (target.isDone) return target.get()
            Thread.sleep(10)
        }
        throw AssertionError("no image")
    }

    /**
     * Disk caching is off, so each load asks the server instead of reading a file cached by an
     * earlier load.
     */
    private fun load(model: Any) = OAGlide.with(context).asBitmap().load(model).diskCacheStrategy(DiskCacheStrategy.NONE).submit()

    @Test
    fun imagesAndStaticMapsComeFromTheServerThroughTheGlideModule() {
        val image: Bitmap = await(load(OAImage.builder("2009").maintainAspectWidth(90).build()))
        assertEquals(90, image.width)
        assertEquals(60, image.height)
        val map: Bitmap = await(load(StaticMapImage.builder("2002").build()))
        assertEquals(640, map.width)
        val byUrl = OAImage.builder(server.url("/api/v2/project/api-mountnpass/img/2010?key=MOUNTNPASS-LOCAL&width=30")).build()
        assertEquals(30, await(load(byUrl)).width)
        // no such image
        val missing = load(OAImage.builder("2001").build())
        // A failed load comes out of get() as an ExecutionException, which runCatching captures so
        // it can be checked instead of failing the test.
        assertTrue(runCatching { await(missing) }.exceptionOrNull() is ExecutionException)
    }
}
