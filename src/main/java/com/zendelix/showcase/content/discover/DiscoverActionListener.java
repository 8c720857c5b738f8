package com.zendelix.showcase.content.discover;

/**
 * Receives actions raised by a discover page view, such as a read-more tap.
 */
public interface DiscoverActionListener {

	/**
	 * Called when an action was triggered on the discover view.
	 *
	 * @param action The {@link DiscoverAction} that was passed.
	 */
	void onAction(DiscoverAction action);
}
