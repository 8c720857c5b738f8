/*
 * Links the phone to the watch through Watch. The init block installs a receiver that posts every
 * incoming message to the main looper, where handle dispatches it by path to the tile, map detail
 * or init handler. Those answer through requestHandler, which replies under the request's own path
 * and id. RequestSender starts messages from the phone, each with a fresh random id; isEnabled
 * reads the connection state on every access.
 */
package com.zendelix.showcase.wear

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendelix.framework.SingletonHolder
import com.zendelix.standin.wear.Watch
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.WearInitPayload
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.WearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import java.util.UUID

/**
 * The phone's end of the link to the watch: hands the watch's requests (tiles, map details, init)
 * to their handlers on the main thread and sends answers and the phone's own messages back.
 */
class WearMessageHandling private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    val isEnabled: Boolean
        get() = Watch.isConnected()

    val requestSender = RequestSender()

    private val requestHandler = object : RequestHandler {
        override fun sendResponse(requestPackage: DataPackage, payload: IWearPayload?) {
            // A null payload is sent as an empty byte array, so the watch still gets an answer for
            // its id.
            Watch.sendToWatch(requestPackage.path, requestPackage.requestId, payload?.getByteArray() ?: ByteArray(0))
        }
    }

    init {
        // Posting runs every handle call on the main thread, one after another in arrival order.
        Watch.setPhoneReceiver { path, requestId, payload -> handler.post { handle(DataPackage(path, requestId, payload)) } }
    }

    private fun handle(request: DataPackage) {
        // A path other than these three gets no response.
        when (request.path) {
            TileRequest.PATH -> WearMapProvider(requestHandler).processTileRequest(request, appContext)
            MapDetailsWearRequest.PATH -> WearMapProvider.processMapDetailsRequest(request, requestHandler, appContext)
            WearInitPayload.PATH -> WearInit.processWearInitRequest(request, requestHandler, appContext)
        }
    }

    inner class RequestSender {
        fun sendRequest(request: WearRequest) {
            Watch.sendToWatch(request.path, UUID.randomUUID().toString(), request.payload.getByteArray())
        }
    }

    companion object : SingletonHolder<WearMessageHandling, Context>(::WearMessageHandling)
}
