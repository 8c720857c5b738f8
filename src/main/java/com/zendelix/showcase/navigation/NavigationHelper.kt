/*
 * Decides whether navigation features are switched on.
 */
package com.zendelix.showcase.navigation

import android.content.Context

import com.zendelix.mountnpass.R
import com.zendelix.showcase.OAApplication

object NavigationHelper {

	/**
	 * Global switch for enabling navigation features
	 */
	@JvmStatic
	fun isNavigationEnabled(context: Context): Boolean {
		val developerSettings = OAApplication.getDeveloperSettings(context)
		// Either the resource flag or the developer setting can switch navigation on. When no
		// developer settings exist, only the resource flag counts.
		return context.resources.getBoolean(R.bool.navigation__enabled) || (developerSettings != null && developerSettings.isNavigationEnabled())
	}
}
