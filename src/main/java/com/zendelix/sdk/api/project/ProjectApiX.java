/*
 * Builds the project requests that need the extended OA instance: portal page links, CMS settings,
 * map configuration and the 3D flight link. Portal links start from the portal URI builder of
 * BaseApiX. The two settings requests are GETs under the API base URI, each wrapped by
 * RequestFactory as a single-result request. The flight link is built inside an optional-session
 * request, so the token is added only when a session is handed in.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Locale;

public class ProjectApiX extends ProjectApi implements ProjectModuleX {

  /**
   * Kept with its OAX type so flight3DUrl can pass it to RequestFactoryX; the superclass gets the
   * same instance.
   */
  private final OAX mOAX;

  public ProjectApiX(OAX oa, Configuration configuration) {
    super(oa, configuration);
    mOAX = oa;
  }

  /** COMMUNITY becomes community.html, TERMS_AND_CONDITIONS terms-and-conditions.html. */
  @Override
  public String portalPageUrl(PortalPage page) {
    // Locale.ROOT keeps the lower-casing the same on every device locale, so an 'I' never becomes
    // a dotless i.
    return BaseApiX.getBasePortalUriBuilder(this)
        .appendPath(page.name().toLowerCase(Locale.ROOT).replace('_', '-') + ".html")
        .build().toString();
  }

  @Override
  public BaseRequest<CmsProjectSettings> cmsProjectSettings() {
    // No caching options are passed here, unlike mapConfiguration, which forwards the caller's.
    return RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(getBaseUriBuilder().appendPath("cms").appendPath("settings")),
        new TypeReference<Response<CmsProjectSettings, CmsProjectSettings>>() {}, null));
  }

  @Override
  public BaseRequest<MapConfiguration> mapConfiguration(CachingOptions cachingOptions) {
    return RequestFactory.createSingleResultRequest(createBaseRequest(
        createHttpGet(getBaseUriBuilder().appendPath("map").appendPath("configuration")),
        new TypeReference<Response<MapConfiguration, MapConfiguration>>() {}, cachingOptions));
  }

  /** The portal's 3D flight along an object; it carries the user's token when logged in. */
  @Override
  public BaseRequest<String> flight3DUrl(String id, boolean virtualReality) {
    return RequestFactoryX.createOptionalSessionBasedRequest(mOAX, session -> {
      UriBuilder builder = BaseApiX.getBasePortalUriBuilder(this)
          .appendPath("flight3d").appendPath(id)
          .appendQueryParameter("vr", Boolean.toString(virtualReality));
      // Without a session the URL carries only the id and the vr flag.
      if (session != null) {
        builder.appendQueryParameter("token", session.getToken());
      }
      return RequestFactory.createResultRequest(builder.build().toString());
    });
  }
}
