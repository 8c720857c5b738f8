package com.zendelix.wearcommunication.payloads

/**
 * What goes between phone and watch: anything that turns into bytes.
 */
interface IWearPayload {
    fun getByteArray(): ByteArray
}
