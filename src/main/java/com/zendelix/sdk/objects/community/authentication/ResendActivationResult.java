/*
 * Turns the server's reply to a resend request into one of four outcomes.
 */
package com.zendelix.sdk.objects.community.authentication;

/**
 * The outcome of asking the server to send the activation e-mail again.
 */
public enum ResendActivationResult {

    SUCCESS,
    WRONG_USERNAME,
    ALREADY_ACTIVATED,
    FAIL;

    public static ResendActivationResult create(AuthenticateResponse response) {
        // Checked in order: a null reply fails, an ok reply wins whatever its status, then the
        // status string decides, and any other status also maps to FAIL.
        if (response == null) {
            return FAIL;
        }
        if (response.isOk()) {
            return SUCCESS;
        }
        if ("wrongUsername".equals(response.getStatus())) {
            return WRONG_USERNAME;
        }
        return "alreadyActivated".equals(response.getStatus()) ? ALREADY_ACTIVATED : FAIL;
    }
}
