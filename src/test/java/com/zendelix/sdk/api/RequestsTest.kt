package com.zendelix.sdk.api

import android.content.Context
import android.os.Looper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainCombine
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.standin.StandInServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    private val server = StandInServer.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val noCache = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
    private lateinit var util: UtilModule

    @Before
    fun setUp() {
        // The sleep query parameter delays the answer by that many milliseconds. value() always
        // sends it, with 0 by default.
        server.route("GET", "/test/value/{n}") { ex ->
            ex.query("sleep")?.let { Thread.sleep(it.toLong()) }
            // The HttpError makes the route answer 404, and sync() then returns null, as the
            // assertion for value(0) shows.
            if (ex.param("n") == "0") throw StandInServer.HttpError(404, "no value 0")
            ex.json(200, mapOf("n" to ex.param("n").toInt()))
        }
        util = OAX(context).util()
    }

    /**
     * Every value request skips the cache, so asking for the same n twice reaches the route each
     * time.
     */
    private fun value(n: Int, sleep: Int = 0): BaseRequest<ObjectNode> =
        util.tileList(server.url("/test/value/$n?sleep=$sleep").toHttpUrl(), noCache)

    /** Lets the main looper deliver async results until [done] or 5 s passed. */
    private fun waitFor(millis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // The loop ends on done() or on timeout without failing, so the caller's assertions decide
        // the outcome.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun requestsRunSyncAndAsyncAndChain() {
        assertEquals(1, value(1).sync()!!["n"].asInt())
        assertNull(value(0).sync())

        // chain passes the first result into the next request: n = 1 leads to a request for n = 2.
        val chained = value(1).chain { first -> value(first["n"].asInt() + 1) }
        assertEquals(2, chained.sync()!!["n"].asInt())

        // chainCombine keeps both results. For n = 3 the block yields 3 * 10 = 30, so the pair
        // holds the node and 30.
        val combined = value(3).chainCombine { first -> util.block(Block { first["n"].asInt() * 10 }) }
        var result: Pair<ObjectNode, Int>? = null
        combined.async { result = it }
        waitFor { result != null }
        assertEquals(3, result!!.first["n"].asInt())
        assertEquals(30, result!!.second)

        // a failed first request stops a chain, but an optional chain goes on with null
        assertNull(value(0).chain { value(1) }.sync())
        // chainOptional receives null from the failed n = 0 request, so the lambda picks value(1)
        // and the answer is 1.
        assertEquals(1, value(0).chainOptional { first -> if (first == null) value(1) else value(2) }.sync()!!["n"].asInt())
        // The sentinel "none" separates "callback not called yet" from the null that a failed
        // async request delivers.
        var failed: Any? = "none"
        value(0).async { failed = it }
        waitFor { failed != "none" }
        assertNull(failed)
    }

    @Test
    fun cancelledRequestsDeliverNothing() {
        val slow = value(4, sleep = 1500)
        var called = false
        slow.async { called = true }
        // Cancelled just after async starts, while the server still sleeps for 1500 ms. Waiting
        // 2000 ms gives a callback time to arrive if one were still coming.
        slow.cancel()
        waitFor(2000) { called }
        assertFalse(called)

        val slowSync = value(5, sleep = 1500)
        val started = System.currentTimeMillis()
        // Another thread cancels after 200 ms. sync() must return null in under 1400 ms, before
        // the 1500 ms sleep would end.
        Thread { Thread.sleep(200); slowSync.cancel() }.start()
        assertNull(slowSync.sync())
        assertTrue(System.currentTimeMillis() - started < 1400)

        val oa = OAX(context)
        val request = oa.util().block(Block { "done" })
        // Cancelling the OAX instance also reaches a request it created earlier, whose sync() then
        // returns null.
        oa.cancel()
        assertNull(request.sync())
    }

    @Test
    fun afterRunsWithTheResultOfTheRequestBefore() {
        // after runs the block on the node of value(6), or on null when the request fails, which
        // is why n = 0 gives "got null".
        val after = util.after(value(6), UtilModule.Block<ObjectNode?, String> { node -> "got ${node?.get("n")}" })
        assertEquals("got 6", after.sync())
        assertEquals("got null", util.after(value(0), UtilModule.Block<ObjectNode?, String> { node -> "got ${node?.get("n")}" }).sync())
        // Two OAX instances on the same context report the same device id.
        assertEquals(util.uniqueDeviceId(), OAX(context).util().uniqueDeviceId())
    }
}
