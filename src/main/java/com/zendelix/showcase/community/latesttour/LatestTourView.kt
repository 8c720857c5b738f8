/*
 * Contract for a latest-tour view: apply fills it from a nullable detailed item using the given
 * SDK, image requests and formatter. provideListener sets the listener for its actions.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.formatter.Formatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface LatestTourView {
    fun apply(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        ooiDetailed: OoiDetailed?
    )

    fun provideListener(listener: LatestTourActionListener)
}
