/*
 * Callback that passes a chosen LatestTourAction with its nullable snippet.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

interface LatestTourActionListener {
    fun onLatestTourAction(action: LatestTourAction, snippet: OoiSnippet?)
}
