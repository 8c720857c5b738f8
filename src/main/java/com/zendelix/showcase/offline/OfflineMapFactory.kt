package com.zendelix.showcase.offline

import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet

/**
 * Opens the screen of a saved map area from its snippet.
 */
object OfflineMapFactory {

    @JvmStatic
    fun create(snippet: OtherSnippet?): Fragment = OfflineMapFragment.newInstance(snippet?.title, snippet?.bbox)
}
