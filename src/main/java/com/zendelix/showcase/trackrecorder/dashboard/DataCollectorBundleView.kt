/*
 * Declares one apply method that hands an implementer an OAX instance, Glide requests, a formatter
 * and a collector bundle.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatter.Formatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface DataCollectorBundleView {
    fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, dataCollectorBundle: DataCollectorBundle)
}
