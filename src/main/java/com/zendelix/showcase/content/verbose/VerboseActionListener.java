package com.zendelix.showcase.content.verbose;

/**
 * Told by a view of the detail page that the user asked for an action.
 */
public interface VerboseActionListener {

    void onAction(VerboseAction action);
}
