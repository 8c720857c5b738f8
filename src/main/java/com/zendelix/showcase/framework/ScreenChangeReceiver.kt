package com.zendelix.showcase.framework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Hears, through the local broadcast, which screen (fragment class) was shown or hidden. */
abstract class ScreenChangeReceiver : BroadcastReceiver() {

    abstract fun onScreenShown(screenClass: Class<out BaseFragment>)

    abstract fun onScreenHidden(screenClass: Class<out BaseFragment>)

    @Suppress("UNCHECKED_CAST")
    override fun onReceive(context: Context, intent: Intent) {
        val screenClass = intent.getSerializableExtra(EXTRA_SCREEN_CLASS) as? Class<out BaseFragment> ?: return
        when (intent.action) {
            ACTION_SCREEN_SHOWN -> onScreenShown(screenClass)
            ACTION_SCREEN_HIDDEN -> onScreenHidden(screenClass)
        }
    }

    companion object {
        private const val ACTION_SCREEN_SHOWN = "com.zendelix.showcase.SCREEN_SHOWN"
        private const val ACTION_SCREEN_HIDDEN = "com.zendelix.showcase.SCREEN_HIDDEN"
        private const val EXTRA_SCREEN_CLASS = "screen_class"

        @JvmStatic
        fun createIntentFilter() = IntentFilter().apply {
            addAction(ACTION_SCREEN_SHOWN)
            addAction(ACTION_SCREEN_HIDDEN)
        }

        /** Tells the receivers that [screen] is shown ([shown]) or hidden. */
        @JvmStatic
        fun notify(context: Context, screen: BaseFragment, shown: Boolean) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(if (shown) ACTION_SCREEN_SHOWN else ACTION_SCREEN_HIDDEN).putExtra(EXTRA_SCREEN_CLASS, screen.javaClass)
            )
        }
    }
}
