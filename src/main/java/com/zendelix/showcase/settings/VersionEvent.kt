package com.zendelix.showcase.settings

/**
 * Result of comparing the stored app version code with the running one.
 */
sealed class VersionEvent

/** First start after an install: nothing was stored before. */
class VersionInstall(val versionCode: Int) : VersionEvent()

/** First start after an upgrade from [previousVersionCode] to [versionCode]. */
class VersionUpdate(val previousVersionCode: Int, val versionCode: Int) : VersionEvent() {
    fun fromVersionCode(): Int = previousVersionCode
    fun toVersionCode(): Int = versionCode
}

/** The stored version code is the running one (or newer). */
object VersionUnchanged : VersionEvent()
