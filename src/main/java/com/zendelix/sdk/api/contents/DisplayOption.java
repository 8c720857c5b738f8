package com.zendelix.sdk.api.contents;

/**
 * The form objects are loaded in: the short snippet or the full (verbose) object.
 */
public enum DisplayOption {

    SNIPPET("snippet"),
    VERBOSE("verbose");

    public final String mRawValue;

    DisplayOption(String rawValue) {
        mRawValue = rawValue;
    }
}
