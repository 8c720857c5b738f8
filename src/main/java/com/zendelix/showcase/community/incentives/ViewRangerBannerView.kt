package com.zendelix.showcase.community.incentives

import com.zendelix.formatter.Formatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner

/**
 * View showing a ViewRanger banner.
 */
interface ViewRangerBannerView {
    /**
     * Updates data in the view.
     */
    fun apply(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        viewRangerBanner: ViewRangerBanner?
    )

    /**
     * Provides listeners for banner action.
     */
    fun provideListener(listener: IncentiveActionListener)
}
