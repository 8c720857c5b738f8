/*
 * Jackson writes the status and data straight into the annotated private fields, since there are
 * no setters, and skips keys these classes do not map. LoginResult.create reads the result: only
 * an ok status with data holding a token yields a session, and the other statuses map to failure
 * types.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseAnswer;

/**
 * The server's answer to log-in, log-out, token validation and activation calls:
 * <code>{"status": "ok", "data": {"user": .., "userId": .., "accountId": .., "logonOrgId": ..,
 * "token": .., "tokenExpiresAt": .., "lastLogin": ..}}</code>. The status is one of "ok",
 * "wrongUsername", "wrongPassword", "notActivated", "alreadyActivated", "invalidToken", "failed".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticateResponse extends BaseAnswer {

    public static final String STATUS_OK = "ok";

    @JsonProperty("status")
    private String mStatus;

    /**
     * Null when the JSON has no "data" key, even if the status is ok, so a reader checks it before
     * reading the token, as LoginResult.create does.
     */
    @JsonProperty("data")
    private Data mData;

    public String getStatus() {
        return mStatus;
    }

    public Data getData() {
        return mData;
    }

    /**
     * Comparing from the constant means a missing status gives false instead of a
     * NullPointerException.
     */
    public boolean isOk() {
        return STATUS_OK.equals(mStatus);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        @JsonProperty("user")
        private String mUser;

        @JsonProperty("userId")
        private String mUserId;

        @JsonProperty("accountId")
        private String mAccountId;

        @JsonProperty("logonOrgId")
        private String mLogonOrgId;

        @JsonProperty("token")
        private String mToken;

        /**
         * Kept as the raw JSON string; no date parsing or expiry check happens here.
         */
        @JsonProperty("tokenExpiresAt")
        private String mTokenExpiresAt;

        @JsonProperty("lastLogin")
        private String mLastLogin;

        public String getUser() {
            return mUser;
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

        public String getToken() {
            return mToken;
        }

        public String getTokenExpiresAt() {
            return mTokenExpiresAt;
        }

        public String getLastLogin() {
            return mLastLogin;
        }
    }
}
