package com.zendelix.sdk.objects.community.authentication;

/**
 * The outcome of a log-out on the server; local data is cleared either way.
 */
public enum LogoutResult {

    SUCCESS,
    FAIL;

    public static LogoutResult create(AuthenticateResponse response) {
        return response != null && response.isOk() ? SUCCESS : FAIL;
    }
}
