/*
 * Creates share links for objects and loads an object by its share token. link needs a logged-in
 * user and posts an empty body to share/{id}; load needs no session and reads contents/{id} in
 * verbose form with the token as a query parameter. Both narrow their answer to one result; UPDATE
 * is the default caching policy, and load takes the caller's options.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityShareModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/** Share links (`share/{id}`) and objects opened through one (`contents/{id}?shareToken=`). */
public class CommunityShareApi extends BaseApiX implements CommunityShareModule {

  public CommunityShareApi(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    return CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build();
  }

  /** A link needs a logged-in user; null without one or for a null id. */
  @Override
  public BaseRequest<ShareableObject> link(String id) {
    // A null id ends here, before any session lookup or HTTP call, with a request whose result is
    // null.
    if (id == null) {
      return RequestFactory.createResultRequest(null);
    }
    // The optional session lets a missing login end as a null result; otherwise the POST carries
    // the token header and a null string body.
    return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(), session -> session == null
        ? RequestFactory.createResultRequest(null)
        : RequestFactory.createSingleResultRequest(createBaseRequest(
            createHttpPost(getBaseUriBuilder().appendPath("share").appendPath(id), RequestFactoryX.createHeaders(session.getToken()), (String) null),
            new TypeReference<Response<ShareableObject, ShareableObject>>() {}, null)));
  }

  @Override
  public BaseRequest<OoiDetailed> load(String id, OoiType type, String shareToken, CachingOptions cachingOptions) {
    // No session headers are sent; e.g. id 123 and token abc give contents/123 with
    // display=verbose and shareToken=abc.
    return RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(getBaseUriBuilder().appendPath("contents").appendPath(id)
            .appendQueryParameter("display", "verbose").appendQueryParameter("shareToken", shareToken)),
        new TypeReference<Response<ContentsAnswer<OoiDetailed>, OoiDetailed>>() {}, cachingOptions));
  }
}
