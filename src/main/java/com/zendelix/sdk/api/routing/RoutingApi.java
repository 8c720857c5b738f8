/*
 * Builds requests for routing, elevation lookups and routing category trees. Route and elevation
 * calls go to separate HTTPS hosts, each replaced by the configured service host when one is set,
 * and carry the API key and project ID as parameters. Elevation results come back as a GeoJSON
 * collection that is flattened into locations; the single-location form wraps its argument in a
 * list and unwraps the result.
 */
package com.zendelix.sdk.api.routing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.RoutingModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class RoutingApi extends BaseApi implements RoutingModule {

  public RoutingApi(OABase oa, Configuration configuration) {
    super(oa, configuration);
  }

  @Override
  public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(final List<RoutingSource> sources, final RoutingQuery query) {
    return loadRoutes(sources, query, null);
  }

  @Override
  public BaseRequest<List<ApiLocation>> loadElevation(final List<ApiLocation> locations) {
    return loadElevation(locations, null);
  }

  @Override
  public BaseRequest<ApiLocation> loadElevation(final ApiLocation location) {
    return loadElevation(location, null);
  }

  // Implementation ------------------------------------------------------------------------------

  @Override
  public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(
      final List<RoutingSource> sources,
      final RoutingQuery query,
      CachingOptions cachingOptions) {

    // These defaults apply only to routes; they are not the module's getDefaultCachingOptions,
    // which elevation and trees use instead.
    if (cachingOptions == null) {
      // Default options when none are given: update policy, maxStale -1
      cachingOptions = CachingOptions.builder()
          .policy(CachingOptions.Policy.UPDATE)
          .maxStale(-1)
          .build();
    }

    return createBaseRequest(
        createRoutingRequest(sources, query),
        new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
        cachingOptions);
  }

  @Override
  public BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> locations, CachingOptions cachingOptions) {
    // The response is parsed as a list of feature collections, and createSingleResultRequest keeps
    // one collection.
    BaseRequest<GeoJsonFeatureCollection> call = RequestFactory.createSingleResultRequest(createBaseRequest(
        creatElevationRequest(locations),
        new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
        cachingOptions));
    return new TransformRequest<GeoJsonFeatureCollection, List<ApiLocation>>(call) {
      @Override
      public List<ApiLocation> to(GeoJsonFeatureCollection resultCollection) {
        // The collection's coordinates are joined into one location list, which is the result
        // handed to the caller.
        return resultCollection.joinedCoordinates();
      }
    };
  }

  @Override
  public BaseRequest<ApiLocation> loadElevation(ApiLocation location, CachingOptions cachingOptions) {
    // The one location is wrapped into a list, sent through the list variant, and the resulting
    // list is reduced to a single location.
    BaseRequest<List<ApiLocation>> call = loadElevation(CollectionUtils.wrap(location), cachingOptions);
    return RequestFactory.createSingleResultRequest(call);
  }

  @Override
  public BaseRequest<CategoryTree> loadTree(final OoiType type) {
    return loadTree(type, null);
  }

  @Override
  public BaseRequest<CategoryTree> loadTree(final OoiType type, CachingOptions cachingOptions) {
    // Only the TOUR and TRACK types have a routing tree; any other type gets an immediate result
    // request holding null, with no HTTP call.
    if (OoiType.TOUR == type || OoiType.TRACK == type) {
      return RequestFactory.createSingleResultRequest(createBaseRequest(
          createRoutingTreeRequest(type),
          new TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {},
          getDefaultCachingOptions(cachingOptions, "routingTree:".concat(type.mRawValue))));
    } else {
      return RequestFactory.createResultRequest(null);
    }
  }

  // Internal ------------------------------------------------------------------------------------

  private Request createRoutingRequest(List<RoutingSource> sources,
      RoutingQuery query) {
    UriBuilder builder = new UriBuilder().scheme("https");

    // The first source picks the path segment; for example, sources [A, B] give path A/route with
    // sources=A,B. An empty list falls back to the OAC path and sends an empty sources value.
    if (sources.size() >= 1) {
      builder.authority(host("routing-service.example"))
          .appendPath(sources.get(0).mRawValue)
          .appendPath("route");
    } else {
      builder.authority(host("routing-service.example"))
          .appendPath(RoutingSource.OAC.mRawValue)
          .appendPath("route");
    }

    // The key and proj parameters come from the configuration on every call, so a change to the
    // configuration affects later requests.
    builder.appendQueryParameter("key", getConfiguration().getApiKey())
        .appendQueryParameter("proj", getConfiguration().getProjectId())
        .appendQueryParameter("sources", UriBuilder.joinTokens(",", sources, new UriBuilder.StringConverter<RoutingSource>() {
          @Override
          public String asString(RoutingSource source) {
            return source.mRawValue;
          }
        }));

    // The query adds its routing parameters after the fixed ones, on the same builder.
    query.appendAsParams(builder);
    return createHttpGet(builder);
  }

  private Request creatElevationRequest(List<ApiLocation> locations) {
    UriBuilder builder = new UriBuilder().scheme("https");

    builder.authority(host("elevation-service.example"))
        .appendPath("routingengine")
        .appendPath("elevation");

    builder.appendQueryParameter("key", getConfiguration().getApiKey())
        .appendQueryParameter("proj", getConfiguration().getProjectId())
        .appendQueryParameter("format", "geojson")
        .appendQueryParameter("locations", UriBuilder.joinTokens("|", locations, new UriBuilder.StringConverter<ApiLocation>() {
          @Override
          public String asString(ApiLocation source) {
            return Double.toString(source.getLatitude()).concat(",").concat(Double.toString(source.getLongitude()));
          }
        }));

    return createHttpGet(builder);
  }

  /** The configured service host, else the service's own. */
  private String host(String own) {
    return getConfiguration().getServiceHost() != null ? getConfiguration().getServiceHost() : own;
  }

  private Request createRoutingTreeRequest(OoiType type) {
    // Unlike route and elevation calls, the tree uses the base URI builder:
    // <base>/category/tree/routing?type=<raw type>.
    UriBuilder builder = getBaseUriBuilder()
        .appendPath("category")
        .appendPath("tree")
        .appendPath("routing")
        .appendQueryParameter("type", type.mRawValue);

    return createHttpGet(builder);
  }

  @Override
  public CachingOptions getDefaultCachingOptions() {
    return CachingOptions.builder()
        .maxStale(86400)
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .build();
  }

  /**
   * Falls back to the module default when cachingOptions is null, then sets a tag prefixed with
   * this class's full name. Example:
   * com.zendelix.sdk.api.routing.RoutingApi:routingTree:<type>.
   */
  private CachingOptions getDefaultCachingOptions(CachingOptions cachingOptions, String tag) {
    // The caller's options, or else the module default, are rebuilt so that only the tag changes
    // and every other setting is kept.
    return (cachingOptions != null ? cachingOptions : getDefaultCachingOptions())
        .newBuilder()
        .tag(RoutingApi.class.getName().concat(":").concat(tag))
        .build();
  }
}
