package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.UriBuilder;

/** The logged-in user's profile at `community/profile` (its `timestamp` and its changes). */
public class CommunitySynchronizationApi extends BaseApiX implements CommunitySynchronizationModule {

  public CommunitySynchronizationApi(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
  }

  private UriBuilder profile() {
    return getBaseUriBuilder().appendPath("community").appendPath("profile");
  }

  @Override
  public BaseRequest<CommunityResult<IdListAnswer>> loadProfileTimestamp() {
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(profile().appendPath("timestamp"), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<User>> loadProfile() {
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(profile(), RequestFactoryX.createHeaders(session.getToken())),
        new TypeReference<Response<ContentsAnswer<User>, User>>() {}, null)));
  }

  @Override
  public BaseRequest<CommunityResult<SyncAnswer<User>>> updateProfile(ObjectNode profileJson) {
    return RequestFactoryX.createCommunityRequest(getOAX(), session -> RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpPost(profile(), RequestFactoryX.createHeaders(session.getToken()), profileJson),
        new TypeReference<Response<SyncAnswer<User>, SyncAnswer<User>>>() {}, null)));
  }
}
