package com.zendelix.standin

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** What the SDK's API tests share: the stand-in server, reset before each test, an OAX on it, and a request that skips the cache. */
abstract class StandInApiTest {

    protected val server: StandInServer = StandInServer.start()
    protected val oa = OAX(RuntimeEnvironment.getApplication())
    protected val fresh: CachingOptions = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    @Before
    fun resetServer() = server.reset()
}
