package com.zendelix.sdk.api.community;

import com.zendelix.sdk.OARequestDelegate;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.api.coroutine.RequestHandler;
import com.zendelix.sdk.objects.community.authentication.Session;

import java.io.InputStream;

import okhttp3.Request;

/**
 * Wraps another RequestDelegate and adds the active session's user token to requests the matcher
 * accepts. All other requests, and matched ones without a session token, go to the wrapped
 * delegate unchanged.
 */
public class TokenRequestDelegate implements OARequestDelegate {

    /**
     * A simple request matcher.
     *
     */
    public interface RequestMatcher {

        boolean match(Request request);

    }

    private OAX mOA;

    private final RequestDelegate mWrappedRequestDelegate;

    private final RequestMatcher mRequestMatcher;

    public TokenRequestDelegate(RequestDelegate wrappedDelegate, RequestMatcher requestMatcher) {
        mWrappedRequestDelegate = wrappedDelegate;
        mRequestMatcher = requestMatcher;
    }

    @Override
    public InputStream request(RequestHandler requestHandler, Request request, CachingOptions cachingOptions) {
        // We want to append the user token before returning data either from cache or remote
        if (shouldAppendToken(request) && mOA != null) {
            // The token is attached only after setOA has supplied an OAX instance. Until then,
            // matched requests go out without it.
            Session session = getActiveSession(mOA);
            if (session != null && session.getToken() != null) {
                request = attachUserToken(request, session.getToken());

                return mWrappedRequestDelegate.request(requestHandler, request, cachingOptions);
            }
        }

        return mWrappedRequestDelegate.request(requestHandler, request, cachingOptions);
    }

    private boolean shouldAppendToken(Request request) {
        return mRequestMatcher.match(request);
    }

    @Override
    public void setOA(OAX oa) {
        mOA = oa;
        // The OAX instance reaches the wrapped delegate only if that delegate also implements
        // OARequestDelegate.
        if (mWrappedRequestDelegate instanceof OARequestDelegate) {
            ((OARequestDelegate) mWrappedRequestDelegate).setOA(oa);
        }
    }

    /**
     * Returns null for a null oa. Throws IllegalStateException when the user module is not a
     * CommunityUserApi, because only that type exposes the active session.
     */
    static Session getActiveSession(OAX oa) {
        if (oa == null) {
            return null;
        }
        if (!(oa.communityX().user() instanceof CommunityUserApi)) {
            throw new IllegalStateException("Using invalid UserModule implementation");
        }
        return ((CommunityUserApi) oa.communityX().user()).getActiveSession();
    }

    /**
     * Adds (or appends) an authorization header to the given {@link Request}. If an authorization
     * header containing "Bearer" already exists, the original request will be returned.
     *
     * @param request The original, unmodified request
     * @param token   The user token
     * @return The modified request
     */
    private static Request attachUserToken(Request request, String token) {
        if (token != null && request != null) {
            String existingAuthorizationValue = request.header("Authorization");

            // Ignore request if it has an existing authorization header containing "Bearer"
            if (existingAuthorizationValue != null && existingAuthorizationValue.contains("Bearer")) {
                return request;
            }

            String authorizationValue = (String) RequestFactoryX.createHeaders(token).get("Authorization");
            // If createHeaders yields no Authorization entry, the request is returned unchanged.
            if (authorizationValue != null) {
                // Append to existing value
                if (existingAuthorizationValue != null) {
                    // Other credentials are kept and joined with ", ". For example, "Basic abc"
                    // becomes "Basic abc, " followed by the new value.
                    authorizationValue = existingAuthorizationValue + ", " + authorizationValue;
                    request = request.newBuilder()
                            .header("Authorization", authorizationValue)
                            .build();
                } else {
                    request = request.newBuilder()
                            .header("Authorization", authorizationValue)
                            .build();
                }
            }
        }

        return request;
    }

}
