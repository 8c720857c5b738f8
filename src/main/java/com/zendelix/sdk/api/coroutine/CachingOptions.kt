package com.zendelix.sdk.api.coroutine

import okhttp3.Request

/**
 * How a request uses the HTTP cache ([CachingInterceptor]): its [policy], how many seconds of
 * staleness are tolerated ([maxStale], -1 for none), whether stale data is returned rather than a
 * failure, a [tag] naming the cached data, and a callback told when the network updated it.
 */
class CachingOptions private constructor(builder: Builder) {

    enum class Policy {
        /** Only the cache is asked; a miss fails. */
        USE_CACHED_VALUE,
        /** The network is asked; the cache answers within [maxStale] or on 304. */
        UPDATE,
        /** Only the network is asked. */
        DONT_CACHE,
        /** The cache answers at once; a miss, or stale data older than [maxStale], goes to the network. */
        UPDATE_BACKGROUND
    }

    enum class UpdateResult { UPDATED, NOT_MODIFIED }

    fun interface UpdateCallback {
        fun onUpdate(result: UpdateResult, request: Request)
    }

    val policy: Policy = builder.policy
    val maxStale: Int = builder.maxStale
    val allowStaleDataBeforeFailing: Boolean = builder.allowStaleDataBeforeFailing
    val tag: String? = builder.tag
    val updateCallback: UpdateCallback? = builder.updateCallback

    fun newBuilder(): Builder = Builder(this)

    class Builder {
        internal var policy: Policy = Policy.UPDATE
        internal var maxStale: Int = -1
        internal var allowStaleDataBeforeFailing: Boolean = false
        internal var tag: String? = null
        internal var updateCallback: UpdateCallback? = null

        constructor()

        internal constructor(options: CachingOptions) {
            policy = options.policy
            maxStale = options.maxStale
            allowStaleDataBeforeFailing = options.allowStaleDataBeforeFailing
            tag = options.tag
            updateCallback = options.updateCallback
        }

        fun policy(policy: Policy): Builder = apply { this.policy = policy }
        fun maxStale(seconds: Int): Builder = apply { maxStale = seconds }
        fun allowStaleDataBeforeFailing(allow: Boolean): Builder = apply { allowStaleDataBeforeFailing = allow }
        fun tag(tag: String?): Builder = apply { this.tag = tag }
        fun updateCallback(callback: UpdateCallback?): Builder = apply { updateCallback = callback }
        fun build(): CachingOptions = CachingOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
