package com.zendelix.showcase

/**
 * The app's state while its process runs (OAApplication.getAppState).
 */
class AppState {

    /** While set, objects offer no navigation. */
    var isNavigationBlocked: Boolean = false
}
