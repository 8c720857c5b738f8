package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.R

/**
 * Convenience functions for the Google Sign-In service. The web client ids are settings: the
 * string resources google_web_client_id_production / _approval / _testing.
 */
public object GoogleServicesHelper {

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
                context.getString(R.string.google_web_client_id_production)
            }

            configuration.apiServer.isApproval -> {
                context.getString(R.string.google_web_client_id_approval)
            }

            configuration.apiServer.isDevelopment || configuration.apiServer.isOther -> {
                context.getString(R.string.google_web_client_id_testing)
            }

            else -> null
        }
    }

}
