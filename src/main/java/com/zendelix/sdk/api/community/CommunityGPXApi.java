/*
 * Exports an object's route as a GPX stream and imports GPX text as a Track, neither cached by
 * default. Export goes through an optional session: the token is sent when a user is logged in and
 * left out otherwise. Import posts the file as UTF-8 text without headers and narrows the contents
 * answer to its single track.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityGPXModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** `gpx/{id}` writes an object's route as GPX; `gpx/import` reads a GPX file into a track. */
public class CommunityGPXApi extends BaseApiX implements CommunityGPXModule {

  public CommunityGPXApi(OAX oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
  }

  /** The user's token goes along, so own content that is not public can be exported too. */
  @Override
  public BaseRequest<InputStream> exportGPX(String id) {
    // createHttpStreamRequest hands back the raw body as an InputStream instead of parsing JSON; a
    // null session gives createHeaders a null token.
    return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(), session -> createHttpStreamRequest(
        createHttpGet(getBaseUriBuilder().appendPath("gpx").appendPath(id),
            RequestFactoryX.createHeaders(session != null ? session.getToken() : null)), null));
  }

  @Override
  public BaseRequest<Track> importGPX(byte[] gpx) {
    // The bytes are decoded as UTF-8 into the request body; the answer is read as a contents list
    // of tracks and createSingleResultRequest reduces it to one.
    return RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpPost(getBaseUriBuilder().appendPath("gpx").appendPath("import"), null, new String(gpx, StandardCharsets.UTF_8)),
        new TypeReference<Response<ContentsAnswer<Track>, Track>>() {}, null));
  }
}
