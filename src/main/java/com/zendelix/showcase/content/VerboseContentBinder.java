package com.zendelix.showcase.content;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * A view of the detail page that shows the loaded object.
 */
public interface VerboseContentBinder {

    void bind(OAX oax, GlideRequests glide, Formatter formatter, OoiDetailed ooi);
}
