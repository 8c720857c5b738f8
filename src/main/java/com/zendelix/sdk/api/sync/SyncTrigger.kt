package com.zendelix.sdk.api.sync

/** What started a sync. */
enum class SyncTrigger {
    /** The app, on its own schedule. */
    APP,
    /** The user asked for it. */
    USER,
    /** Everything is loaded again, whatever its timestamp. */
    FORCED;

    val isForcedSync: Boolean get() = this == FORCED
}
