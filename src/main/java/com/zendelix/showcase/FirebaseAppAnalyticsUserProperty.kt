/*
 * Maps each analytics user property to the key string reported for it.
 */
package com.zendelix.showcase

enum class FirebaseAppAnalyticsUserProperty(val userProperty: String) {
    FontScaleFactor("font_scale_factor"),
}
