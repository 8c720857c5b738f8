/*
 * Answers a wear init request by running an asynchronous auto-login through OAX and replying on
 * the same request package with a WearInitPayload. When the login result holds a session, the
 * payload carries that session's token, identity and expiry fields. Otherwise it is sent without
 * an auth payload. A response goes out on every onResult call, whichever outcome it reports.
 */
package com.zendelix.showcase.wear

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.WearInitPayload

class WearInit {
    companion object {
        @JvmStatic
        fun processWearInitRequest(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
            OAX(context).communityX().user().autoLogin().async(object : ResultListener<LoginResult> {
                override fun onResult(result: LoginResult?) {
                    val wearPayload = WearInitPayload()
                    if (result != null && result.session != null) {
                        result.session?.let { session ->
                            wearPayload.setAuthPayload(WearInitPayload.AuthenticationPayload().also {
                                it.token = session.token
                                it.username = session.username
                                it.userId = session.userId
                                it.accountId = session.accountId
                                it.logonOrgId = session.logonOrgId
                                it.lastLogin = session.lastLogin
                                it.tokenExpiresAt = session.tokenExpiresAt
                            })
                        }
                    }
                    // This sits outside the session check so that a null result or a session-less
                    // login still answers the request, just with no auth payload set.
                    requestHandler.sendResponse(requestPackage, wearPayload)
                }
            })
        }
    }
}
