/*
 * Rewrites outgoing HTTP requests for a set of API names before handing them to a wrapped request
 * delegate. `request` pulls the API name from the path segment after `/project/`, checks it
 * against a prefix whitelist, and then changes the URL. It swaps `/project/` for `/cms/`, shortens
 * the community login and logout names, and, when the active session has a logon org id, adds an
 * `orgId` query parameter and suffixes the caching tag with that id. `setOA` stores the OA
 * instance that `request` uses to look up the active session and passes it on to the wrapped
 * delegate.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.api.coroutine.RequestHandler;
import com.zendelix.sdk.objects.community.authentication.Session;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class CmsRequestDelegate implements OARequestDelegate {

  // Whitelisted API names. All other URLs will remain unchanged.
  private final Set<String> WHITELISTED_API_NAMES = new HashSet<>(Arrays.asList(
      "category/tree",
      "category/tree/routing",
      "filter",
      "contents",
      "contentTypes",
      "search",
      "facility",
      "task",
      "sync/ooi/content",
      "community/login",
      "community/logout",
      "setLogonOrg"
  ));

  private final RequestDelegate mWrappedRequestDelegate;
  /**
   * Not set in the constructor; it is assigned by `setOA` and read on every whitelisted request to
   * find the active session.
   */
  private OAX mOA;

  public CmsRequestDelegate(RequestDelegate requestDelegate) {
    mWrappedRequestDelegate = requestDelegate;
  }

  @Override
  public InputStream request(RequestHandler requestHandler, Request request, CachingOptions cachingOptions) {
    HttpUrl httpUrl = request.url();
    String pathSegments = httpUrl.encodedPath();

    // Match the url path segments and rewrite them for whitelisted APIs.
    String apiName = extractApiName(pathSegments);
    // A null name means the path has no `/project/<segment>/` part, so the request skips all
    // rewriting.
    if (apiName != null && needsRewriteForApiName(apiName)) {
      final HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
      Session session = TokenRequestDelegate.getActiveSession(mOA);
      if (session != null && session.getLogonOrgId() != null) {
        // An `orgId` the caller already put on the URL wins over the session's logon org.
        if (httpUrl.queryParameter("orgId") == null) {
          httpUrlBuilder.addQueryParameter("orgId", session.getLogonOrgId());
        }
        // Suffixing the tag, for example "ooi" with org "42" giving "ooi:42", keeps cached
        // responses for different logon orgs under separate tags.
        if (cachingOptions != null && cachingOptions.getTag() != null) {
          cachingOptions = cachingOptions.newBuilder().tag(cachingOptions.getTag().concat(":").concat(session.getLogonOrgId())).build();
        }
      }
      // The path is rewritten even when there is no session or org id; only the query parameter
      // and the tag depend on the session.
      httpUrl = httpUrlBuilder.encodedPath(rewritePath(pathSegments, apiName)).build();
      request = request.newBuilder().url(httpUrl).build();
    }

    return mWrappedRequestDelegate.request(requestHandler, request, cachingOptions);
  }

  /**
   * Linear scan with `startsWith`, for example "contents/123" matches the entry "contents" and
   * "tasks" matches "task".
   */
  private boolean needsRewriteForApiName(String apiName) {
    for (String whitelistedName : WHITELISTED_API_NAMES) {
      if (apiName.startsWith(whitelistedName)) {
        return true;
      }
    }

    return false;
  }

  private String rewritePath(String pathSegments, String apiName) {
    String newApiName = apiName;

    if (apiName.startsWith("community/login")) {
      newApiName = apiName.replace("community/login", "login");
    } else if (apiName.startsWith("community/logout")) {
      newApiName = apiName.replace("community/logout", "logout");
    }

    // Example: "/api/project/p1/community/login" becomes "/api/cms/p1/community/login" and then
    // "/api/cms/p1/login"; both replacements act on every occurrence in the path.
    return pathSegments.replace("/project/", "/cms/").replace(apiName, newApiName);
  }

  /**
   * The lazy first group takes the shortest non-space run up to the next slash, so in
   * "/project/p1/contents/7" the captured name is "contents/7".
   */
  private static final Pattern URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)");

  public static String extractApiName(String urlPath) {
    final Matcher matcher = URL_PATTERN.matcher(urlPath);
    return matcher.find() && matcher.groupCount() >= 1 ? matcher.group(1) : null;
  }

  @Override
  public void setOA(OAX oa) {
    mOA = oa;
    // Forwarding keeps a wrapped delegate that also needs the OA instance in step with this one.
    if (mWrappedRequestDelegate instanceof OARequestDelegate) {
      ((OARequestDelegate) mWrappedRequestDelegate).setOA(oa);
    }
  }
}
