package com.zendelix.sdk.objects.community.authentication;

/**
 * The outcome of a log-in: success with the session, or why it failed.
 */
public class LoginResult {

    public enum Type {
        SUCCESS,
        FAIL,
        WRONG_USERNAME,
        WRONG_PASSWORD,
        NOT_ACTIVATED,
        INVALID_TOKEN,
        /** The server could not be reached. */
        NETWORK_ERROR
    }

    private final Type mType;
    private final Session mSession;

    private LoginResult(Type type, Session session) {
        mType = type;
        mSession = session;
    }

    public static LoginResult success(Session session) {
        return new LoginResult(Type.SUCCESS, session);
    }

    public static LoginResult fail() {
        return new LoginResult(Type.FAIL, null);
    }

    /**
     * The result a server answer stands for; no answer is a network error. A successful answer
     * gives a session for <code>userName</code>.
     */
    public static LoginResult create(AuthenticateResponse response, String userName) {
        if (response == null) {
            return new LoginResult(Type.NETWORK_ERROR, null);
        }
        AuthenticateResponse.Data data = response.getData();
        if (response.isOk() && data != null && data.getToken() != null) {
            return success(new Session(userName, data.getUserId(), data.getAccountId(), data.getLogonOrgId(),
                data.getLastLogin(), data.getToken(), data.getTokenExpiresAt()));
        }
        String status = response.getStatus();
        if ("wrongUsername".equals(status)) {
            return new LoginResult(Type.WRONG_USERNAME, null);
        } else if ("wrongPassword".equals(status)) {
            return new LoginResult(Type.WRONG_PASSWORD, null);
        } else if ("notActivated".equals(status)) {
            return new LoginResult(Type.NOT_ACTIVATED, null);
        } else if ("invalidToken".equals(status)) {
            return new LoginResult(Type.INVALID_TOKEN, null);
        }
        return fail();
    }

    public Type getType() {
        return mType;
    }

    public Session getSession() {
        return mSession;
    }

    public boolean isSuccess() {
        return mType == Type.SUCCESS;
    }
}
