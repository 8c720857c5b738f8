package com.zendelix.sdk.api.sync.engine;

import android.content.Context;

import com.zendelix.sdk.R;

/**
 * Why a sync of a repository stopped or skipped an object.
 */
public enum SyncError {
    NOT_LOGGED_IN(R.string.community_not_logged_in),
    NETWORK_ERROR(R.string.no_server_connect),
    UNKNOWN_ERROR(R.string.error_unknown),
    CREATE_OR_UPDATE_ON_SERVER_FAILED(R.string.error_unknown),
    DELETE_ON_SERVER_FAILED(R.string.error_unknown),
    /** One object could not be synced; the others were. */
    CONTINUE_WITH_OBJECT_ERROR(0);

    private final int mMessage;

    SyncError(int message) {
        mMessage = message;
    }

    /** The text shown to the user, or null for an error that is not shown. */
    public String userErrorMessage(Context context) {
        return mMessage != 0 && context != null ? context.getString(mMessage) : null;
    }
}
