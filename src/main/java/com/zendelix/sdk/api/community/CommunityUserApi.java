/*
 * Manages a community user's login state: it logs users in with a password or a single sign-on
 * token, logs them out, checks and renews stored sessions, and moves session data out of older
 * preference stores. Every public call returns a chain of BaseRequest steps that first read the
 * locally stored session and only then decide whether a network call is needed. Session fields go
 * into the plain value store; the password, and the token again, go into the encrypted store.
 * finishLogin and finishLogout run after each network outcome; they store or clear that data and
 * send a local broadcast. The constructor runs the one-time migration before any other method can
 * read the stores.
 */
package com.zendelix.sdk.api.community;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.CouchbasePreferences;
import app.cache.store.EncryptedPreferences;
import app.cache.KeyStoreFallback;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityUserModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * Provides means to login a user and to access its data and preferences.
 */
public class CommunityUserApi extends BaseApiX implements CommunityUserModule {

    /**
     * Holds one login secret per process, shared by every instance and sent unchanged in all
     * password and single sign-on login bodies until the process ends.
     */
    private static String secret;

    /**
     * Generates a random string that is sent as secret with the community login requests.
     */
    private static String generateCommunitySecret() {
        // The secret is created lazily on first use and then reused, so repeated logins in one
        // process send the same value.
        if (secret == null) {
            // 130 random bits are written in base 32, which gives up to 26 characters. The
            // "mybuffer" suffix makes sure at least 8 characters exist before cutting, so
            // substring cannot fail. A base-32 string "ab3" would become "ab3mybuf".
            secret = new BigInteger(130, new SecureRandom()).toString(32).concat("mybuffer").substring(0, 8);
        }

        return secret;
    }

    /**
     * Keys in the plain value store. storeSession writes them all, restoreSession reads them back,
     * and finishLogout clears them.
     */
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_LOGON_ORG_ID = "logon_org_id";
    private static final String KEY_LAST_LOGIN = "last_login";
    private static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";

    /**
     * KEY_TOKEN is written to both the plain and the encrypted store. restoreSession reads only
     * the plain copy, while the token migration reads the encrypted one. KEY_PASSWORD lives only
     * in the encrypted store.
     */
    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_PASSWORD = "user_password";

    // Flags
    private static final String KEY_MIGRATED_DATA = "migrated_data";
    /**
     * Marker keys. Any non-null value means that migration step has already run, so it is skipped
     * on later constructions.
     */
    private static final String KEY_MIGRATED_TOKEN = "migrated_token";

    public CommunityUserApi(OAX oax, Configuration configuration) {
        super(oax, configuration);

        // Migration runs here so that the old stores have been copied before any login or session
        // lookup reads the current ones.
        migrateSessionData();
    }

    /**
     * All authentication requests built in this class pass these options, so login, logout, token
     * and activation responses are never served from a cache.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
    }

    @Override
    public BaseRequest<Boolean> canAutoLogin() {
        // Resolves to true when a stored session is active or when stored credentials would let
        // autoLogin call login. No network request is made.
        return new ChainedRequest<LoginResult, Boolean>(sessionLogin()) {
            @Override
            public BaseRequest<Boolean> with(LoginResult loginResult) {
                if (loginResult.isSuccess()) {
                    return RequestFactory.createResultRequest(true);
                }

                // loadUsernameAndPassword yields null when the name or password is missing or
                // empty, or when the last login is 180 days or more in the past. Only a non-null
                // pair counts as possible auto login.
                return new TransformOptionalRequest<Pair<String, String>, Boolean>(loadUsernameAndPassword()) {
                    @Override
                    public Boolean to(Pair<String, String> userNameAndPassword) {
                        return userNameAndPassword != null;
                    }
                };
            }
        };
    }

    @Override
    public BaseRequest<LoginResult> autoLogin() {
        return autoLogin(false);
    }

    @Override
    public BaseRequest<LoginResult> autoLogin(final boolean validateToken) {
        // Tries three sources in order: the stored active session, then a password login with the
        // stored credentials, then a plain failure.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {
            @Override
            public BaseRequest<LoginResult> with(final LoginResult loginResult) {
                if (loginResult.isSuccess()) {
                    // With validateToken set, the stored token is checked against the server. On
                    // some failures that check can log the user out and log in again (see
                    // validateActiveSession).
                    if (validateToken) {
                        return validateActiveSession(loginResult.getSession());
                    }

                    return RequestFactory.createResultRequest(loginResult);
                }

                // Reached only when no active session is stored. The stored credentials are sent
                // through the full login flow, which also stores the new session.
                return new ChainedOptionalRequest<Pair<String, String>, LoginResult>(loadUsernameAndPassword()) {
                    @Override
                    public BaseRequest<LoginResult> with(Pair<String, String> userNameAndPassword) {
                        if (userNameAndPassword != null) {
                            return login(userNameAndPassword.first, userNameAndPassword.second);
                        }

                        return new ResultRequest<>(LoginResult.fail());
                    }
                };
            }
        };
    }

    /**
     * Stores the user name in plain form and the password encrypted, so loadUsernameAndPassword
     * can later offer them to autoLogin and canAutoLogin.
     */
    @Override
    public void prepareLogin(String username, String password) {
        setValue(KEY_USER_NAME, username);
        setEncryptedValue(KEY_PASSWORD, password);
    }

    @Override
    public void prepareLogin(final String username) {
        setValue(KEY_USER_NAME, username);
    }

    @Override
    public BaseRequest<LoginResult> prepareLogin(Session session) {
        // A given session is stored and announced through the same finishLogin path as a web
        // login. A null session goes through the failure path with no user name.
        if (session != null) {
            return finishLogin(LoginResult.success(session), session.getUsername(), null);
        }

        return finishLogin(LoginResult.fail(), null, null);
    }

    @Override
    public String getUserName() {
        return getValue(KEY_USER_NAME);
    }

    @Override
    public BaseRequest<LoginResult> login(final String username, final String password) {
        // Checks for an active session of this same user first, and if found returns it without a
        // network call. sessionLogin(username) ignores the stored session when it belongs to a
        // different user.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin(username)) {
            @Override
            public BaseRequest<LoginResult> with(LoginResult loginResult) {
                if (loginResult.isSuccess()) {
                    return RequestFactory.createResultRequest(loginResult);
                }

                // Built ahead of time so that both branches below end in the same web login.
                // finishLogin then stores the result, or falls back to an offline session on
                // network errors.
                final BaseRequest<LoginResult> webLoginRequest = new ChainedRequest<LoginResult, LoginResult>(webLogin(username, password)) {
                    @Override
                    public BaseRequest<LoginResult> with(LoginResult loginResult) {
                        return finishLogin(loginResult, username, password);
                    }
                };

                // The second check uses no user name, so it finds an active session of any other
                // user. That session is logged out before the web login, so two users' data are
                // never mixed in the store.
                return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {
                    @Override
                    public BaseRequest<LoginResult> with(LoginResult loginStateResult) {
                        if (loginStateResult.isSuccess()) {
                            return new ChainedRequest<LogoutResult, LoginResult>(logout()) {
                                @Override
                                public BaseRequest<LoginResult> with(LogoutResult logoutResult) {
                                    return webLoginRequest;
                                }
                            };
                        }

                        return webLoginRequest;
                    }
                };
            }
        };
    }

    @Override
    public BaseRequest<LogoutResult> logout() {
        // The server is asked to log out only when an active session exists. In every case
        // finishLogout clears the local stores and sends the logout broadcast.
        return new ChainedOptionalRequest<LoginResult, LogoutResult>(sessionLogin()) {
            @Override
            public BaseRequest<LogoutResult> with(LoginResult loginResult) {
                // No stored or active session means there is nothing to end on the server, so
                // logout counts as a success.
                if (loginResult == null || !loginResult.isSuccess()) {
                    return finishLogout(LogoutResult.SUCCESS);
                }

                return new ChainedOptionalRequest<LogoutResult, LogoutResult>(webLogout()) {
                    @Override
                    public BaseRequest<LogoutResult> with(LogoutResult result) {
                        // A null result from the web logout is treated as SUCCESS, so local data
                        // is cleared even when the response is empty.
                        return finishLogout(result == null ? LogoutResult.SUCCESS : result);
                    }
                };
            }
        };
    }

    @Override
    public BaseRequest<LoginResult> singleSignOnLogin(SingleSignOnProvider provider, String token) {
        return singleSignOnLogin(provider, token, true);
    }

    @Override
    public BaseRequest<LoginResult> singleSignOnLogin(final SingleSignOnProvider provider, final String token, boolean autoCreateAccount) {
        // Sends the provider token to the server. The user name comes from the returned session,
        // since single sign-on has no local name, and no password is stored.
        final BaseRequest<LoginResult> loginRequest = new ChainedRequest<LoginResult, LoginResult>(singleSignOnWebLogin(provider, token, autoCreateAccount)) {
            @Override
            public BaseRequest<LoginResult> with(LoginResult loginResult) {
                final String userName = loginResult.getSession() != null ? loginResult.getSession().getUsername() : null;

                return finishLogin(loginResult, userName, null);
            }
        };

        // As in login, any active session is logged out first so the single sign-on result
        // replaces it cleanly.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {
            @Override
            public BaseRequest<LoginResult> with(LoginResult loginResult) {
                if (loginResult.isSuccess()) {
                    return new ChainedRequest<LogoutResult, LoginResult>(logout()) {
                        @Override
                        public BaseRequest<LoginResult> with(LogoutResult logoutResult) {
                            return loginRequest;
                        }
                    };
                }

                return loginRequest;
            }
        };
    }

    private BaseRequest<LoginResult> validateActiveSession(final Session session) {
        // Sends the session token to the validation endpoint; handleSessionUpdate stores a renewed
        // session when the check succeeds.
        BaseRequest<LoginResult> loginStateRequest = validateToken(session.getUsername(), session.getToken());

        return new ChainedRequest<LoginResult, LoginResult>(loginStateRequest) {
            @Override
            public BaseRequest<LoginResult> with(final LoginResult loginResult) {
                // A network error keeps the stored session and returns that result unchanged. Any
                // other failure means the token was refused.
                if (!loginResult.isSuccess() && loginResult.getType() != LoginResult.Type.NETWORK_ERROR) {
                    // Credentials are loaded before logout runs, because finishLogout clears both
                    // stores and they could not be read afterwards.
                    return new ChainedOptionalRequest<Pair<String, String>, LoginResult>(loadUsernameAndPassword()) {
                        @Override
                        public BaseRequest<LoginResult> with(final Pair<String, String> userNameAndPassword) {
                            return new ChainedOptionalRequest<LogoutResult, LoginResult>(logout()) {
                                @Override
                                public BaseRequest<LoginResult> with(LogoutResult result) {
                                    // A new login is tried only when the saved credentials belong
                                    // to the same user as the refused session. Otherwise the
                                    // failed validation result is returned after the logout.
                                    if (userNameAndPassword != null && session.getUsername() != null && session.getUsername().equals(userNameAndPassword.first) && userNameAndPassword.second != null) {
                                        return login(userNameAndPassword.first, userNameAndPassword.second);
                                    }

                                    return RequestFactory.createResultRequest(loginResult);
                                }
                            };
                        }
                    };
                }

                return RequestFactory.createResultRequest(loginResult);
            }
        };
    }

    private BaseRequest<LoginResult> validateToken(final String username, final String secret) {
        // Here secret is the session token passed in from validateActiveSession, sent as request
        // headers. It is not the static login secret.
        Request loginRequest = createValidateTokenRequest(secret);
        BaseRequest<List<AuthenticateResponse>> loginBrRequest = createBaseRequest(loginRequest, new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
        }, getDefaultCachingOptions());

        BaseRequest<AuthenticateResponse> srRequest = RequestFactory.createSingleResultRequest(loginBrRequest);

        return handleSessionUpdate(username, srRequest);
    }

    protected BaseRequest<LoginResult> handleSessionUpdate(final String userName, BaseRequest<AuthenticateResponse> authenticateRequest) {
        // The response is turned into a LoginResult for the given user name. A successful result
        // overwrites the stored session and passes a null password to storeSession.
        return new ChainedOptionalRequest<AuthenticateResponse, LoginResult>(authenticateRequest) {
            @Override
            public BaseRequest<LoginResult> with(final AuthenticateResponse authenticateResponse) {
                return createBlockRequest(new Block<LoginResult>() {
                    @Override
                    public LoginResult get() {
                        LoginResult loginResult = LoginResult.create(authenticateResponse, userName);

                        if (loginResult.isSuccess()) {
                            Session session = loginResult.getSession();
                            storeSession(session, null);
                        }

                        return loginResult;
                    }
                });
            }
        };
    }

    /**
     * Returns the stored session of whatever user is saved, or null when none is stored or it is
     * not active.
     */
    protected Session getActiveSession() {
        return getActiveSession(null);
    }

    private Session getActiveSession(final String username) {
        Session session = restoreSession(username);

        // Sessions that restoreSession can rebuild but that report isActive false count as absent,
        // so callers fall back to credentials or a web login.
        return session != null && session.isActive() ? session : null;
    }

    private BaseRequest<LogoutResult> finishLogout(final LogoutResult logoutResult) {
        return createBlockRequest(new Block<LogoutResult>() {
            @Override
            public LogoutResult get() {
                // Both stores are wiped, so the session, token and saved password are gone and
                // canAutoLogin becomes false afterwards.
                clearValues();
                clearEncryptedValues();
                // Sent through LocalBroadcastManager, so only receivers inside this app process
                // get the logout notice.
                LocalBroadcastManager.getInstance(getOAX().getContext())
                    .sendBroadcast(new Intent("com.zendelix.sdk.UserDidLogout"));
                return logoutResult;
            }
        });
    }

    private BaseRequest<LoginResult> finishLogin(final LoginResult loginResult, final String username, final String password) {
        return createBlockRequest(new Block<LoginResult>() {
            @Override
            public LoginResult get() {
                // On success the session and the password (which may be null) are stored, the OAX
                // cache is cleared so no data of a previous user is served, and a login broadcast
                // is sent.
                if (loginResult.isSuccess()) {
                    Session session = loginResult.getSession();
                    storeSession(session, password);

                    getOAX().clearCache();
                    LocalBroadcastManager.getInstance(getOAX().getContext())
                        .sendBroadcast(new Intent("com.zendelix.sdk.UserDidLogin"));

                    return loginResult;
                }

                // Offline fallback: when the server cannot be reached, a stored session of the
                // same user is accepted if its last login is under 180 days old. isActive is not
                // checked on this path.
                if (loginResult.getType() == LoginResult.Type.NETWORK_ERROR) {
                    Session session = restoreSession(username);
                    if (session != null && isValidLoginInterval(session.getLastLogin())) {
                        return LoginResult.success(session);
                    }
                } else if (loginResult.getType() == LoginResult.Type.NOT_ACTIVATED) {
                    // For an account that is not yet activated, the credentials are still saved,
                    // so loadUsernameAndPassword can offer them later.
                    if (username != null && password != null) {
                        prepareLogin(username, password);
                    }
                }

                return loginResult;
            }
        });
    }

    private BaseRequest<Pair<String, String>> loadUsernameAndPassword() {
        return createBlockRequest(new Block<Pair<String, String>>() {
            @Override
            public Pair<String, String> get() {
                final String userName = getValue(KEY_USER_NAME);
                // Each check returns null rather than a partial pair, so callers only need a null
                // test.
                if (userName == null || userName.isEmpty()) {
                    return null;
                }

                final String password = getEncryptedValue(KEY_PASSWORD);
                if (password == null || password.isEmpty()) {
                    return null;
                }

                final String lastLogin = getValue(KEY_LAST_LOGIN);
                // A missing last-login value skips the age check, so credentials saved by
                // prepareLogin before any login still count. isValidLoginInterval itself would
                // reject null.
                if (lastLogin != null && !isValidLoginInterval(lastLogin)) {
                    return null;
                }

                return new Pair<>(userName, password);
            }
        });
    }

    private BaseRequest<LoginResult> sessionLogin() {
        return sessionLogin(null);
    }

    private BaseRequest<LoginResult> sessionLogin(final String username) {
        return createBlockRequest(new Block<LoginResult>() {
            @Override
            public LoginResult get() {
                // Local lookup only. No network request is made, and the result is a failure when
                // no active session matches the name.
                Session session = getActiveSession(username);

                if (session != null) {
                    return LoginResult.success(session);
                }

                return LoginResult.fail();
            }
        });
    }

    private BaseRequest<LoginResult> webLogin(final String username, final String password) {
        Request loginRequest = createLoginRequest(username, password);
        final BaseRequest<List<AuthenticateResponse>> loginRequestBase = createBaseRequest(loginRequest, new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
        }, getDefaultCachingOptions());

        final BaseRequest<AuthenticateResponse> authenticateRequest = RequestFactory.createSingleResultRequest(loginRequestBase);

        // An empty or failed response still reaches LoginResult.create, which decides the result
        // type for the given user name.
        return new TransformOptionalRequest<AuthenticateResponse, LoginResult>(authenticateRequest) {
            @Override
            public LoginResult to(AuthenticateResponse authenticateResponse) {
                return LoginResult.create(authenticateResponse, username);
            }
        };
    }

    /**
     * The logout body is built at this point, from the session that is active now (see
     * createLogoutRequest).
     */
    private BaseRequest<LogoutResult> webLogout() {
        Request logoutRequest = createLogoutRequest();
        BaseRequest<List<AuthenticateResponse>> logoutRequestBase = createBaseRequest(logoutRequest, new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
        }, getDefaultCachingOptions());

        final BaseRequest<AuthenticateResponse> authenticateRequest = RequestFactory.createSingleResultRequest(logoutRequestBase);

        return new TransformRequest<AuthenticateResponse, LogoutResult>(authenticateRequest) {
            @Override
            public LogoutResult to(AuthenticateResponse authenticateResponse) {
                return LogoutResult.create(authenticateResponse);
            }
        };
    }

    private BaseRequest<LoginResult> singleSignOnWebLogin(SingleSignOnProvider provider, String token, boolean autoCreateAccount) {
        Request loginRequest = createSingleSignOnLoginRequest(provider, token, autoCreateAccount);
        BaseRequest<List<AuthenticateResponse>> loginRequestBase = createBaseRequest(loginRequest, new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
        }, getDefaultCachingOptions());

        final BaseRequest<AuthenticateResponse> authenticateRequest = RequestFactory.createSingleResultRequest(loginRequestBase);

        return new TransformOptionalRequest<AuthenticateResponse, LoginResult>(authenticateRequest) {
            @Override
            public LoginResult to(AuthenticateResponse authenticateResponse) {
                // The user name is read from the response data when present. When it is missing,
                // "-" is passed so LoginResult.create never receives null.
                final String userName = (authenticateResponse != null && authenticateResponse.getData() != null) ? authenticateResponse.getData().getUser() : null;

                return LoginResult.create(authenticateResponse, userName == null ? "-" : userName);
            }
        };
    }

    private Request createLoginRequest(String username, String password) {
        ObjectNode objectNode = ObjectMappers.getSharedMapper().createObjectNode();

        // JSON body with the credentials and the process-wide secret from generateCommunitySecret.
        objectNode.put("username", username)
            .put("password", password)
            .put("secret", generateCommunitySecret());

        UriBuilder baseUriBuilder = getLoginUriBuilder();

        return createHttpPost(baseUriBuilder, objectNode);
    }

    private Request createSingleSignOnLoginRequest(SingleSignOnProvider provider, String token, boolean autoCreateAccount) {
        ObjectNode objectNode = ObjectMappers.getSharedMapper().createObjectNode();

        // The field name depends on the provider: FACEBOOK sends accessToken, GOOGLE and APPLE
        // send idToken, and any other provider sends no token field.
        switch (provider) {
            case FACEBOOK:
                objectNode.put("accessToken", token);
                break;
            case GOOGLE:
            case APPLE:
                objectNode.put("idToken", token);
                break;
            default:
                // NOP
        }
        objectNode.put("secret", generateCommunitySecret());

        // For a provider whose raw value is "google" and autoCreateAccount true, the path becomes
        // base/community/google/login?autoCreateAccount=true.
        UriBuilder baseUriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath(provider.mRawValue)
            .appendPath("login")
            .appendQueryParameter("autoCreateAccount", Boolean.toString(autoCreateAccount));

        return createHttpPost(baseUriBuilder, objectNode);
    }

    private Request createLogoutRequest() {
        ObjectNode objectNode = ObjectMappers.getSharedMapper().createObjectNode();

        // Without an active session the body is an empty JSON object. logout only reaches this
        // code after finding an active session.
        Session session = getActiveSession();
        if (session != null) {
            objectNode.put("token", session.getToken());
        }

        UriBuilder logoutUriBuilder = getLogoutUriBuilder();

        return createHttpPost(logoutUriBuilder, objectNode);
    }

    private Request createValidateTokenRequest(String secret) {
        // GET on base/token/validation. The token travels in headers from
        // RequestFactoryX.createHeaders, not in a body.
        UriBuilder baseUriBuilder = getBaseUriBuilder(false)
            .appendPath("token")
            .appendPath("validation");

        return createHttpGet(baseUriBuilder, RequestFactoryX.createHeaders(secret));
    }

    private boolean isValidLoginInterval(String lastLogin) {
        // A null last login keeps timestamp 0, so the difference equals the whole epoch time and
        // the check fails.
        long timestamp = 0;
        if (lastLogin != null) {
            timestamp = TimestampUtils.millisFromIso8601Timestamp(lastLogin);
        }

        // The window is 180 days, 15,552,000,000 ms. A login 10 days ago passes; one 200 days ago
        // fails.
        return (System.currentTimeMillis() - timestamp) < TimeUnit.DAYS.toMillis(180);
    }

    private Session restoreSession(final String sessionUserName) {
        // The user name is always read from the store; the argument only filters which stored user
        // may be restored.
        String userName = getValue(KEY_USER_NAME);

        // Only restore the stored session if it belongs to the requested user (or no user was requested).
        if (userName != null && (sessionUserName == null || sessionUserName.equals(userName))) {
            String userId = getValue(KEY_USER_ID);
            String accountId = getValue(KEY_ACCOUNT_ID);
            String logonOrgId = getValue(KEY_LOGON_ORG_ID);
            String lastLogin = getValue(KEY_LAST_LOGIN);
            String token = getValue(KEY_TOKEN);
            String tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT);

            // User id, account id, logon org id and token must all be non-empty. Last login and
            // token expiry may be null and are passed on as they are.
            if (userId != null && !userId.isEmpty() && accountId != null && !accountId.isEmpty() && logonOrgId != null && !logonOrgId.isEmpty() && token != null && !token.isEmpty()) {
                return new Session(userName, userId, accountId, logonOrgId, lastLogin, token, tokenExpiresAt);
            }
        }

        return null;
    }

    /**
     * One-time migration of a stored session token.
     */
    private void migrateSessionToken() {
        // Already migrated?
        if (getValue(KEY_MIGRATED_TOKEN) != null) {
            return;
        }

        // The token is looked up in the encrypted store of the current layout first.
        String token = getEncryptedValue(KEY_TOKEN);

        // No encrypted token, but the session data was already migrated?
        if (token == null && getValue(KEY_MIGRATED_DATA) != null) {
            // User token is still in the old store?
            SharedPreferences oldPreferences = new CouchbasePreferences(getOAX().getContext(), "com.zendelix.sdk.community.user.preferences");
            // Opens the old encrypted store. A failed initialize is only printed, and the lookup
            // below still runs.
            try {
                EncryptedPreferences.initialize(getOAX().getContext().getApplicationContext(), null, null, null, new KeyStoreFallback());
            } catch (Exception e) {
                e.printStackTrace();
            }
            EncryptedPreferences oldEncryptedPreferences = EncryptedPreferences.getInstance();

            String userName = oldPreferences.getString("user_name", null);
            if (userName != null) {
                // Old key layout is prefix, ":", user name, ":token". For user "anna" the key is
                // "com.zendelix.sdk.community.user.preferences:anna:token".
                token = oldEncryptedPreferences.getString("com.zendelix.sdk.community.user.preferences".concat(":").concat(userName.concat(":").concat("token")), null);
            }
        }

        // Old token will be migrated if available
        if (token != null) {
            setValue(KEY_TOKEN, token);
        }
        // The marker is set even when no token was found, so this lookup runs at most once per
        // install.
        setValue(KEY_MIGRATED_TOKEN, Boolean.toString(true));
    }

    /**
     * One-time migration of the session data from the old preference stores.
     */
    private void migrateSessionData() {
        // The token step runs first. On a fresh install it finds no data marker and just sets its
        // own marker, because the data step below writes the token itself.
        migrateSessionToken();

        // Already migrated?
        if (getValue(KEY_MIGRATED_DATA) != null) {
            return;
        }

        SharedPreferences oldPreferences = new CouchbasePreferences(getOAX().getContext(), "com.zendelix.sdk.community.user.preferences");
        try {
            EncryptedPreferences.initialize(getOAX().getContext().getApplicationContext(), null, null, null, new KeyStoreFallback());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the method returns before setting the marker, so the migration is tried
            // again on the next construction.
            return;
        }
        EncryptedPreferences oldEncryptedPreferences = EncryptedPreferences.getInstance();

        String userName = oldPreferences.getString("user_name", null);
        if (userName == null) {
            // Without a stored old user name nothing is migrated, and no marker is set, so this
            // check repeats on each construction.
            return;
        }

        String userId = oldPreferences.getString("user_id", null);
        String accountId = oldPreferences.getString("account_id", null);
        String logonOrgId = oldPreferences.getString("logon_org_id", null);
        long tmpTimeStamp = oldPreferences.getLong("last_login", -1);
        // The old store keeps last login as epoch milliseconds with -1 for none. It is turned into
        // the ISO-8601 text that isValidLoginInterval parses, or null.
        String lastLogin = tmpTimeStamp != -1 ? TimestampUtils.iso8601Timestamp(tmpTimeStamp) : null;
        String tokenExpiresAt = oldPreferences.getString("token_expires_at", null);
        // Token and password are read from the old encrypted store under keys that include the
        // user name.
        String token = oldEncryptedPreferences.getString("com.zendelix.sdk.community.user.preferences".concat(":").concat(userName.concat(":").concat("token")), null);
        // The password key in the old store has no ":token" suffix, e.g.
        // "com.zendelix.sdk.community.user.preferences:anna".
        String password = oldEncryptedPreferences.getString("com.zendelix.sdk.community.user.preferences".concat(":").concat(userName), null);

        // Written in the same layout as storeSession, with the token in both stores, so
        // restoreSession and loadUsernameAndPassword can read migrated data directly.
        Map<String, String> values = new HashMap<>();
        values.put(KEY_USER_NAME, userName);
        values.put(KEY_USER_ID, userId);
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_LOGON_ORG_ID, logonOrgId);
        values.put(KEY_LAST_LOGIN, lastLogin);
        values.put(KEY_TOKEN_EXPIRES_AT, tokenExpiresAt);
        values.put(KEY_TOKEN, token);
        setValues(values);

        Map<String, String> encryptedValues = new HashMap<>();
        encryptedValues.put(KEY_TOKEN, token);
        encryptedValues.put(KEY_PASSWORD, password);
        setEncryptedValues(encryptedValues);

        // Both markers are set together, so migrateSessionToken skips its own lookup from now on.
        setValue(KEY_MIGRATED_DATA, Boolean.toString(true));
        setValue(KEY_MIGRATED_TOKEN, Boolean.toString(true));
    }

    private void storeSession(Session session, String password) {
        // A null session leaves the stores unchanged.
        if (session == null) {
            return;
        }

        Map<String, String> values = new HashMap<>();
        values.put(KEY_USER_NAME, session.getUsername());
        values.put(KEY_USER_ID, session.getUserId());
        values.put(KEY_ACCOUNT_ID, session.getAccountId());
        values.put(KEY_LOGON_ORG_ID, session.getLogonOrgId());
        values.put(KEY_LAST_LOGIN, session.getLastLogin());
        values.put(KEY_TOKEN_EXPIRES_AT, session.getTokenExpiresAt());
        values.put(KEY_TOKEN, session.getToken());

        setValues(values);

        // The password is written even when null. Whether that removes an older saved password
        // depends on setEncryptedValues.
        Map<String, String> encryptedValues = new HashMap<>();
        encryptedValues.put(KEY_TOKEN, session.getToken());
        encryptedValues.put(KEY_PASSWORD, password);

        setEncryptedValues(encryptedValues);
    }

    /**
     * Gives base/community/login; logout uses base/community/logout.
     */
    private UriBuilder getLoginUriBuilder() {
        return getBaseUriBuilder()
            .appendPath("community")
            .appendPath("login");
    }

    private UriBuilder getLogoutUriBuilder() {
        return getBaseUriBuilder()
            .appendPath("community")
            .appendPath("logout");
    }

    @Override
    public BaseRequest<ResendActivationResult> resendActivationEmail(final String username) {
        // Uses the same response type and no-cache options as login, then reduces the list to a
        // single response.
        BaseRequest<List<AuthenticateResponse>> resendActivationRequest = createBaseRequest(
            createResendActivationEmailRequest(username),
            new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
            },
            getDefaultCachingOptions());

        BaseRequest<AuthenticateResponse> singleResultRequest = RequestFactory.createSingleResultRequest(resendActivationRequest);

        // Maps the single response to a ResendActivationResult. Nothing is stored locally.
        return new TransformRequest<AuthenticateResponse, ResendActivationResult>(singleResultRequest) {
            @Override
            public ResendActivationResult to(AuthenticateResponse authenticateResponse) {
                return ResendActivationResult.create(authenticateResponse);
            }
        };
    }

    /**
     * POST to base/community/resendactivationemail with only the user name in the JSON body; no
     * secret or token is sent.
     */
    private Request createResendActivationEmailRequest(final String username) {
        ObjectNode objectNode = ObjectMappers.getSharedMapper().createObjectNode();

        objectNode.put("username", username);

        UriBuilder baseUriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("resendactivationemail");

        return createHttpPost(baseUriBuilder, objectNode);
    }
}
