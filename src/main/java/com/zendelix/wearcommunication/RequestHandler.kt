package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.IWearPayload

/**
 * Answers requests that came from the watch.
 */
interface RequestHandler {
    /**
     * Sends the payload (null: an empty answer) as the response to the request.
     */
    fun sendResponse(requestPackage: DataPackage, payload: IWearPayload?)
}
