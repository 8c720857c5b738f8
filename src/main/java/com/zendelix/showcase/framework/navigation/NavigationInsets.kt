package com.zendelix.showcase.framework.navigation

/** The space the host's bottom bar takes; modules and the map keep their content above it. */
class NavigationInsets(@JvmField val enabled: Boolean, @JvmField val bottomPadding: Int)
