/*
 * Checks how CachingOptions policies choose between cached and server data, using a route that
 * answers with a per-name version, counts its hits and takes its Cache-Control header from the
 * request's cc parameter. Tests change the version between loads, then assert both the value
 * returned and how many requests reached the server. Update callbacks are gathered in `updates`.
 */
package com.zendelix.sdk.api.coroutine

import android.content.Context
import android.os.Looper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.standin.StandInServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CachingInterceptorTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var oa: OAX
    private val updates = mutableListOf<CachingOptions.UpdateResult>()

    /**
     * This map is shared with the route through server state, so setting a version here changes
     * what the next request answers.
     */
    private fun versions() = server.state("test.versions") { ConcurrentHashMap<String, Int>() }
    private fun hits() = server.state("test.hits") { AtomicInteger() }

    @Before
    fun setUp() {
        server.reset()
        server.route("GET", "/test/cached/{name}") { ex ->
            hits().incrementAndGet()
            // A name with no version set answers 1.
            val version = versions()[ex.param("name")] ?: 1
            ex.jsonCached(mapOf("version" to version), version * 1000L, ex.query("cc") ?: "max-age=0")
        }
        oa = OAX(context)
    }

    /**
     * Each load reports its UpdateResult to this callback, which appends to `updates` in call
     * order.
     */
    private fun options(policy: CachingOptions.Policy) = CachingOptions.builder().policy(policy)
        .updateCallback { result, _ -> updates.add(result) }

    /**
     * The default max-age=0 makes every stored answer stale at once; null means no value came
     * back.
     */
    private fun load(options: CachingOptions.Builder, cacheControl: String = "max-age=0"): Int? =
        oa.util().tileList(server.url("/test/cached/a?cc=$cacheControl").toHttpUrl(), options.build()).sync()?.get("version")?.asInt()

    /**
     * Runs tasks posted to the main looper, which is where the update callbacks are delivered
     * before `updates` is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun cachedValuesDontCacheAndClearing() {
        // The cache is empty and this policy does not ask the server, so no value comes back and
        // the hit count stays 0.
        assertNull(load(options(CachingOptions.Policy.USE_CACHED_VALUE)))
        assertEquals(1, load(options(CachingOptions.Policy.UPDATE)))
        versions()["a"] = 2
        assertEquals(1, load(options(CachingOptions.Policy.USE_CACHED_VALUE)))
        // The cached answer 1 was used even though the server now has 2, so only the UPDATE load
        // reached the server.
        assertEquals(1, hits().get())
        assertEquals(2, load(options(CachingOptions.Policy.DONT_CACHE)))
        assertEquals(2, hits().get())
        // logging in clears the cache
        CommunityUserApi(oa, oa.configuration).login("anna", "alpenrose").sync()
        assertNull(load(options(CachingOptions.Policy.USE_CACHED_VALUE)))
    }

    @Test
    fun updateRevalidatesAndReportsWhetherTheServerChangedTheData() {
        assertEquals(1, load(options(CachingOptions.Policy.UPDATE)))
        assertEquals(1, load(options(CachingOptions.Policy.UPDATE)))
        versions()["a"] = 2
        // stale data within maxStale is taken from the cache without asking the server
        assertEquals(1, load(options(CachingOptions.Policy.UPDATE).maxStale(3600)))
        assertEquals(2, hits().get())
        assertEquals(2, load(options(CachingOptions.Policy.UPDATE)))
        idle()
        // There are three results for four loads, because the load answered within maxStale
        // reported nothing; the second load found the data unchanged.
        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED, CachingOptions.UpdateResult.NOT_MODIFIED, CachingOptions.UpdateResult.UPDATED), updates)
    }

    @Test
    fun updateInBackgroundAnswersFromTheCacheAndFetchesStaleDataLater() {
        val background = options(CachingOptions.Policy.UPDATE_BACKGROUND).maxStale(0)
        assertEquals(1, load(background.allowStaleDataBeforeFailing(true)))
        versions()["a"] = 2
        // Sleeping over a second ages the stored entry beyond maxStale 0.
        Thread.sleep(1100)
        assertEquals(1, load(background))
        val end = System.currentTimeMillis() + 5000
        // The background fetch runs after the answer was given, so the test waits up to five
        // seconds for the second hit and then a little longer for the new data to be stored.
        while (hits().get() < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(200)
        assertEquals(2, load(background))
        // without stale data allowed, data older than maxStale is a failure
        Thread.sleep(1100)
        assertNull(load(background.allowStaleDataBeforeFailing(false)))
        // fresh data is not asked for again
        versions()["b"] = 1
        // The let discards the loaded value and compares the hit count instead.
        assertEquals(3, load(options(CachingOptions.Policy.UPDATE_BACKGROUND).maxStale(0), "max-age=60").let { hits().get() })
    }
}
