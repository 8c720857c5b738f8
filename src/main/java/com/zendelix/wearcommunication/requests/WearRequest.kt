package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.payloads.IWearPayload

/**
 * A message the phone sends to the watch on its own.
 */
abstract class WearRequest(val path: String, val payload: IWearPayload)
