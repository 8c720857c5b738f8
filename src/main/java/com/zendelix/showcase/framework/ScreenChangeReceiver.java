/*
 * Passes screen shown and hidden events through LocalBroadcastManager, so they stay inside the
 * app's process. send broadcasts one of two actions, with the screen class as an extra. A subclass
 * registered with createIntentFilter receives them in onReceive, which dispatches to onScreenShown
 * or onScreenHidden.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears (through the LocalBroadcastManager) when a screen is shown or hidden.
 */
public abstract class ScreenChangeReceiver extends BroadcastReceiver {

    private static final String ACTION_SHOWN = "com.zendelix.showcase.SCREEN_SHOWN";
    private static final String ACTION_HIDDEN = "com.zendelix.showcase.SCREEN_HIDDEN";
    private static final String EXTRA_SCREEN = "screen_class";

    public abstract void onScreenShown(Class<? extends BaseFragment> screenClass);

    public abstract void onScreenHidden(Class<? extends BaseFragment> screenClass);

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_SHOWN);
        filter.addAction(ACTION_HIDDEN);
        return filter;
    }

    /**
     * Tells the receivers that the screen of the given class was shown (or hidden).
     */
    public static void send(Context context, Class<? extends BaseFragment> screenClass, boolean shown) {
        // The class object travels as a Serializable extra, which Class implements.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(shown ? ACTION_SHOWN : ACTION_HIDDEN).putExtra(EXTRA_SCREEN, screenClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        Class<? extends BaseFragment> screenClass = (Class<? extends BaseFragment>) intent.getSerializableExtra(EXTRA_SCREEN);
        // An intent without the class extra is dropped before its action is checked. Any action
        // other than the two is ignored.
        if (screenClass == null) {
            return;
        }
        if (ACTION_SHOWN.equals(intent.getAction())) {
            onScreenShown(screenClass);
        } else if (ACTION_HIDDEN.equals(intent.getAction())) {
            onScreenHidden(screenClass);
        }
    }
}
