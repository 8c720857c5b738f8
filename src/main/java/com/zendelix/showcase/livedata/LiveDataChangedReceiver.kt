/*
 * Forwards broadcasts that carry an action to the wrapped live data as a forced reload. Intents
 * held in the skip set are not forwarded, and each matching entry is removed when it blocks a
 * broadcast.
 */
package com.zendelix.showcase.livedata

import com.zendelix.showcase.api.livedata.OALiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zendelix.showcase.framework.Logger
import java.util.HashSet

/**
 * BroadcastReceiver that forwards received actions to an [OALiveData],
 * unless the received intent is one of the intents to skip.
 */
class LiveDataChangedReceiver(private val liveData: OALiveData<*>) : BroadcastReceiver() {

    private val intentsToSkip = HashSet<Intent>()

    /**
     * Matching uses Intent.filterEquals, which ignores extras. When removeIfContained is set, the
     * matched entry is removed, so one entry blocks only one broadcast.
     */
    private fun containsIntent(intent: Intent, removeIfContained: Boolean): Boolean {
        for (each in intentsToSkip) {
            if (intent.filterEquals(each)) {
                if (removeIfContained) intentsToSkip.remove(each)
                return true
            }
        }

        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are neither forwarded nor used to consume a skip entry.
        if (intent.action != null) {
            Logger.debug(
                LiveDataChangedReceiver::class.java.name,
                "Received liveDataChanged action: ${intent.action}, data: ${intent.dataString}"
            )

            if (!containsIntent(intent, true)) {
                liveData.forceLoadReceivedBroadcast(intent)
            }
        }
    }

}
