/*
 * Contract for views that render a DiscoverPage and report user actions to a
 * DiscoverActionListener.
 */
package com.zendelix.showcase.content.discover;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.project.DiscoverPage;

public interface DiscoverPageView {

	void bind(OAX oax, Formatter formatter, DiscoverPage discoverPage);

	void setActionListener(DiscoverActionListener actionListener);

}
