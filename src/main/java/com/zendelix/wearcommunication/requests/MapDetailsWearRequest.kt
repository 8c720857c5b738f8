package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.payloads.MapDetails

/**
 * Tells the watch which map style to draw (also the path of the watch's request for it).
 */
class MapDetailsWearRequest(mapDetails: MapDetails) : WearRequest(PATH, mapDetails) {
    companion object {
        const val PATH = "/map/details"
    }
}
