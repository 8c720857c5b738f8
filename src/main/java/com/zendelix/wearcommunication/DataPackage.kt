package com.zendelix.wearcommunication

/**
 * One message between phone and watch: its path (what it is), the id that pairs a response with
 * its request, and the payload bytes.
 */
class DataPackage(val path: String, val requestId: String, val payload: ByteArray)
