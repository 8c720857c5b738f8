/*
 * Extends the community API with factories for the user, synchronization, GPX, share and
 * incentives sub-modules, and with builders for portal page URLs. The URL methods start from the
 * base portal URI for this API, add a page path, and add a `navigation` flag plus page-specific
 * query parameters. Single sign-on parameters are added only when a non-empty provider set is
 * given. The merge URL is wrapped in a request that runs with an optional session, so a session
 * token can be added when one exists.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityGPXModule;
import com.zendelix.sdk.CommunityIncentivesModule;
import com.zendelix.sdk.CommunityModuleX;
import com.zendelix.sdk.CommunityShareModule;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.CommunityUserModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Set;

public class CommunityApiX extends CommunityApi implements CommunityModuleX {

  public CommunityApiX(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  /**
   * The cast relies on the constructor, which accepts only an `OAX`.
   */
  protected OAX getOAX() {
    return (OAX) getOA();
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    // Same policy and max-stale value as the parent's 900, written as 15 * 60.
    return CachingOptions.builder().policy(CachingOptions.Policy.UPDATE_BACKGROUND).maxStale(15 * 60).build();
  }

  @Override
  public CommunityUserModule user() {
    // Each call builds a new sub-module instance, so callers receive a fresh object rather than a
    // shared one.
    return new CommunityUserApi(getOAX(), getConfiguration());
  }

  @Override
  public CommunitySynchronizationModule synchronization() {
    return new CommunitySynchronizationApi(getOAX(), getConfiguration());
  }

  @Override
  public CommunityGPXModule gpx() {
    return new CommunityGPXApi(getOAX(), getConfiguration());
  }

  @Override
  public CommunityShareModule share() {
    return new CommunityShareApi(getOAX(), getConfiguration());
  }

  @Override
  public CommunityIncentivesModule incentives() {
    return new CommunityIncentivesApi(getOAX(), getConfiguration());
  }

  @Override
  public String getRegistrationUrl(boolean navigation, boolean enableSso, Set<SingleSignOnProvider> availableProviders) {

    final UriBuilder uriBuilder = BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("community").appendPath("register.html")
        .appendQueryParameter("navigation", Boolean.toString(navigation));

    // Without providers the URL carries only `navigation`, and `enableSso` is dropped even when it
    // is true.
    if (availableProviders != null && !availableProviders.isEmpty()) {
      uriBuilder.appendQueryParameter("enableSso", Boolean.toString(enableSso))
          .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", availableProviders, value -> value.mRawValue))
          .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(
              SingleSignOnProvider.GOOGLE.mRawValue,
              SingleSignOnProvider.FACEBOOK.mRawValue,
              SingleSignOnProvider.APPLE.mRawValue
          )));
    }

    return uriBuilder.build().toString();
  }

  @Override
  public String getDirectSingleSignOnUrl(boolean navigation, SingleSignOnProvider provider) {
    // Always sets `enableSso` to true and names the single provider to submit directly.
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("community").appendPath("register.html")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .appendQueryParameter("enableSso", Boolean.toString(true))
        .appendQueryParameter("signOnSubmit", provider.mRawValue)
        .build().toString();
  }

  @Override
  public String getNativeSingleSignOnUrl(boolean navigation, SingleSignOnProvider provider,
      String authorizationToken) {
    // The language parameter is derived from the configured locale at the time of the call.
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("community.sso.tokenLogin.ctrl")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .appendQueryParameter("ssoProvider", provider.mRawValue)
        .appendQueryParameter("idToken", authorizationToken)
        .appendQueryParameter("lang", getLanguageFromLocale(getConfiguration().getLocale()))
        .build().toString();
  }

  @Override
  public String getOnBoardingUrl(boolean navigation, String token) {
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("mypage").appendPath("onboarding.html")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .appendQueryParameter("token", token)
        .build().toString();
  }

  @Override
  public String getLostPasswordUrl(boolean navigation) {
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("community").appendPath("lostpassword.html")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .build().toString();
  }

  @Override
  public String getResetPasswordUrl(boolean navigation, String token) {
    // `isWebview` is always "true" for this page.
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("community.forgottenPasswordAction.ctrl")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .appendQueryParameter("token", token)
        .appendQueryParameter("isWebview", "true")
        .build().toString();
  }

  @Override
  public BaseRequest<String> getViewrangerMergeUrl(boolean navigation, String vrToken, boolean enableSso,
      Set<SingleSignOnProvider> availableProviders) {

    // The session may be null, in which case the URL is built without a `token` parameter.
    return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(),
        session -> RequestFactory.createResultRequest(createViewrangerMergeUrl(navigation, vrToken, (session != null) ? session.getToken() : null, enableSso, availableProviders))
    );
  }

  private String createViewrangerMergeUrl(boolean navigation, String vrToken, String token, boolean enableSso,
      Set<SingleSignOnProvider> availableProviders) {

    final UriBuilder builder = BaseApiX.getBasePortalUriBuilder(this)
        .appendPath("app-viewranger.html")
        .appendQueryParameter("navigation", Boolean.toString(navigation))
        .appendQueryParameter("vrToken", vrToken);

    // Unlike the registration URL, here the SSO parameters also require `enableSso` to be true.
    if (enableSso && availableProviders != null && !availableProviders.isEmpty()) {
      builder.appendQueryParameter("enableSso", Boolean.toString(enableSso))
          .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", availableProviders, value -> value.mRawValue))
          .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(
              SingleSignOnProvider.GOOGLE.mRawValue,
              SingleSignOnProvider.FACEBOOK.mRawValue,
              SingleSignOnProvider.APPLE.mRawValue
          )));
    }

    // The session token is appended only when a session supplied one.
    if (token != null) {
      builder.appendQueryParameter("token", token);
    }

    return builder.build().toString();
  }
}
