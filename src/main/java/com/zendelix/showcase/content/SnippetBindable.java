package com.zendelix.showcase.content;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * A view part that shows a snippet.
 */
public interface SnippetBindable {

    void apply(OAX oax, GlideRequests glide, Formatter formatter, OoiSnippet snippet);
}
