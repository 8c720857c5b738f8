package com.zendelix.sdk

import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * Logs the user in and out and keeps the session. A log-in broadcasts
 * "com.zendelix.sdk.UserDidLogin", a log-out "com.zendelix.sdk.UserDidLogout" (local broadcasts).
 */
interface CommunityUserModule : BaseModule {

    /** True when a session is active or stored credentials allow [autoLogin]; no network call. */
    fun canAutoLogin(): BaseRequest<Boolean>

    fun autoLogin(): BaseRequest<LoginResult>

    /** With [validateToken], an active session's token is checked with the server first. */
    fun autoLogin(validateToken: Boolean): BaseRequest<LoginResult>

    /** Stores the credentials [autoLogin] uses, without a network call. */
    fun prepareLogin(username: String?, password: String?)

    fun prepareLogin(username: String?)

    /** Takes a session obtained elsewhere (e.g. a web log-in) as the active one. */
    fun prepareLogin(session: Session?): BaseRequest<LoginResult>

    fun getUserName(): String?

    fun login(username: String?, password: String?): BaseRequest<LoginResult>

    fun logout(): BaseRequest<LogoutResult>

    fun singleSignOnLogin(provider: SingleSignOnProvider, token: String?): BaseRequest<LoginResult>

    fun singleSignOnLogin(provider: SingleSignOnProvider, token: String?, autoCreateAccount: Boolean): BaseRequest<LoginResult>

    fun resendActivationEmail(username: String?): BaseRequest<ResendActivationResult>
}
