/*
 * Binder views that can also receive a VerboseActionListener to report user actions.
 */
package com.zendelix.showcase.content.verbose.views;

import com.zendelix.showcase.content.VerboseContentBinder;
import com.zendelix.showcase.content.verbose.VerboseActionListener;

public interface VerboseListenerAware extends VerboseContentBinder {
    void setListener(VerboseActionListener listener);
}
