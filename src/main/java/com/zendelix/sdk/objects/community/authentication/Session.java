package com.zendelix.sdk.objects.community.authentication;

import com.zendelix.sdk.utils.TimestampUtils;

/**
 * A logged-in user: who it is and the token its calls carry until the token expires.
 */
public class Session {

    private final String mUsername;
    private final String mUserId;
    private final String mAccountId;
    private final String mLogonOrgId;
    private final String mLastLogin;
    private final String mToken;
    private final String mTokenExpiresAt;

    public Session(String username, String userId, String accountId, String logonOrgId, String lastLogin, String token, String tokenExpiresAt) {
        mUsername = username;
        mUserId = userId;
        mAccountId = accountId;
        mLogonOrgId = logonOrgId;
        mLastLogin = lastLogin;
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getLogonOrgId() {
        return mLogonOrgId;
    }

    public String getLastLogin() {
        return mLastLogin;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    /**
     * True while it has a token that has not expired (a token without expiry does not expire).
     */
    public boolean isActive() {
        return mToken != null && !mToken.isEmpty()
            && (mTokenExpiresAt == null || TimestampUtils.millisFromIso8601Timestamp(mTokenExpiresAt) > System.currentTimeMillis());
    }
}
