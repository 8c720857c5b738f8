package com.zendelix.sdk.objects.community.authentication;

/**
 * A service the user can log in with instead of a password.
 */
public enum SingleSignOnProvider {

    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple");

    public final String mRawValue;

    SingleSignOnProvider(String rawValue) {
        mRawValue = rawValue;
    }
}
