package com.zendelix.showcase.settings

/**
 * Result of comparing the stored app version code with the running one.
 */
sealed class VersionEvent
