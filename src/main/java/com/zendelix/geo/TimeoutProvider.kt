package com.zendelix.geo

/** Timeouts in milliseconds. */
interface TimeoutProvider {
    val connectTimeout: Int
    val readTimeout: Int
}
