/*
 * Turns itself into UTF-8 JSON with Gson, and fromBytes reads it back, so the property names are
 * the format both ends share. auth stays null until setAuthPayload runs, so such a payload carries
 * no session. PATH is the path the phone's dispatcher matches for init requests.
 */
package com.zendelix.wearcommunication.payloads

import com.google.gson.Gson
import java.nio.charset.StandardCharsets

/**
 * The phone's answer to the watch's init request: the session of the logged-in user, if any.
 */
class WearInitPayload : IWearPayload {

    var auth: AuthenticationPayload? = null
        private set

    fun setAuthPayload(authPayload: AuthenticationPayload) {
        auth = authPayload
    }

    class AuthenticationPayload {
        var token: String? = null
        var username: String? = null
        var userId: String? = null
        var accountId: String? = null
        var logonOrgId: String? = null
        var lastLogin: String? = null
        var tokenExpiresAt: String? = null
    }

    override fun getByteArray(): ByteArray = Gson().toJson(this).toByteArray(StandardCharsets.UTF_8)

    companion object {
        const val PATH = "/init"

        @JvmStatic
        fun fromBytes(bytes: ByteArray): WearInitPayload =
            Gson().fromJson(String(bytes, StandardCharsets.UTF_8), WearInitPayload::class.java)
    }
}
