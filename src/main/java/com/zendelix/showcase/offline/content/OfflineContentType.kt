package com.zendelix.showcase.offline.content

/**
 * What the downloads screen lists: saved objects or saved map areas.
 */
enum class OfflineContentType {
    OOI,
    MAP
}
