package com.zendelix.sdk.api.sync

/** Whose content a sync exchanges: the community's (the logged-in user's). */
enum class SyncAuthority {
    COMMUNITY
}
