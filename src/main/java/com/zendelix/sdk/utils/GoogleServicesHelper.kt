package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX

/** Convenience functions for the Google Sign-In service. */
public object GoogleServicesHelper {

    private const val WEB_CLIENT_ID_PRODUCTION =
        "YOUR_PRODUCTION_WEB_CLIENT_ID.apps.googleusercontent.com"

    private const val WEB_CLIENT_ID_APPROVAL =
        "YOUR_APPROVAL_WEB_CLIENT_ID.apps.googleusercontent.com"

    private const val WEB_CLIENT_ID_TESTING =
        "YOUR_TESTING_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Returns the `web_client_id` lookup value for the environment that is used in the supplied [context].
     */
    public fun webClientId(context: Context): String? {
        // Builds a new OAX on every call just to read the configuration.
        val configuration: Configuration = OAX(context).configuration

        // Checked in order, so production wins if several flags are set. Development and other
        // share the testing id, and null is returned when nothing matches.
        return when {
            configuration.apiServer.isProduction -> {
                WEB_CLIENT_ID_PRODUCTION
            }

            configuration.apiServer.isApproval -> {
                WEB_CLIENT_ID_APPROVAL
            }

            configuration.apiServer.isDevelopment || configuration.apiServer.isOther -> {
                WEB_CLIENT_ID_TESTING
            }

            else -> null
        }
    }

}
