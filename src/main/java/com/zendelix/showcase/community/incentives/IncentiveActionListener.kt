package com.zendelix.showcase.community.incentives

/**
 * Interface for open links.
 */
interface IncentiveActionListener {
    /**
     * Opens webpage.
     */
    fun openWebView(url: String)
}
