package com.zendelix.sdk

import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * The community: the user's log-in and content, their sync, sharing, GPX and incentives, and
 * the portal pages the app shows.
 */
@JvmSuppressWildcards
interface CommunityModuleX : CommunityModule {

    fun user(): CommunityUserModule
    fun synchronization(): CommunitySynchronizationModule
    fun gpx(): CommunityGPXModule
    fun share(): CommunityShareModule
    fun incentives(): CommunityIncentivesModule

    fun getRegistrationUrl(navigation: Boolean, enableSso: Boolean, availableProviders: Set<SingleSignOnProvider>?): String
    fun getDirectSingleSignOnUrl(navigation: Boolean, provider: SingleSignOnProvider): String
    fun getNativeSingleSignOnUrl(navigation: Boolean, provider: SingleSignOnProvider, authorizationToken: String?): String
    fun getOnBoardingUrl(navigation: Boolean, token: String?): String
    fun getLostPasswordUrl(navigation: Boolean): String
    fun getResetPasswordUrl(navigation: Boolean, token: String?): String

    /** The page linking another account to the user's; it carries the user's token when logged in. */
    fun getViewrangerMergeUrl(navigation: Boolean, vrToken: String?, enableSso: Boolean, availableProviders: Set<SingleSignOnProvider>?): BaseRequest<String>
}
