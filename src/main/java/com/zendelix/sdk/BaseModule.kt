package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * Module interface
 */
interface BaseModule {

    /**
     * The configuration used by the module
     * @see Configuration for the configuration object
     */
    var configuration: Configuration

    /**
     * The default caching options for this module.
     */
    val defaultCachingOptions: CachingOptions

}
