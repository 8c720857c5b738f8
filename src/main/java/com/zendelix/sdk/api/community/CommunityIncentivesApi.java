/*
 * Fetches the banner for the logged-in user from community/incentives/banner.
 * createCommunityRequest supplies the session whose token goes in the headers and wraps the result
 * in a CommunityResult. The answer is read directly as a ViewRangerBanner rather than from a
 * contents list, and the API's default caching policy is UPDATE.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityIncentivesModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;

/** The offers shown to the logged-in user (`community/incentives/banner`). */
public class CommunityIncentivesApi extends BaseApiX implements CommunityIncentivesModule {

  public CommunityIncentivesApi(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    return CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build();
  }

  @Override
  public BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner() {
    // The body type equals the result type, as in a single-object answer, and null options leave
    // caching to this API's default.
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(getBaseUriBuilder().appendPath("community").appendPath("incentives").appendPath("banner"),
            RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<ViewRangerBanner, ViewRangerBanner>>() {}, null)));
  }
}
