package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption

object Constants {

    /** The most objects asked for in one request, by the form they are loaded in. */
    @JvmStatic
    fun ooiRequestBlockSize(displayOption: DisplayOption): Int = when (displayOption) {
        DisplayOption.SNIPPET -> 50
        DisplayOption.VERBOSE -> 10
    }
}
