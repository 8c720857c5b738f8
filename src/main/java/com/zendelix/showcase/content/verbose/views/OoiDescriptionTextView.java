/*
 * Fills a description text from an OOI's texts, preferring the short text and offering read more
 * when a long text also exists. A tap sends OPEN_DESCRIPTION to the listener. A tour carrying the
 * premium label, for a user without premium access, sets the premium badge flag passed to
 * setupReadMore.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.DescriptionTextView;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.content.verbose.VerboseActionListener;
import com.zendelix.showcase.framework.TextViewUtils;

public class OoiDescriptionTextView extends DescriptionTextView implements VerboseListenerAware {

    private VerboseActionListener listener;

    public OoiDescriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setListener(VerboseActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(OAX oaxToTabBarActivity, GlideRequests requestManager, Formatter formatter, OoiDetailed ooiDetailed) {
        String shortDescription = ooiDetailed.getTexts() != null ? ooiDetailed.getTexts().getShort() : null;
        String longDescription = (ooiDetailed.getTexts() != null) ? ooiDetailed.getTexts().getLong() : null;
        // Read more is offered only when a non-empty long text exists behind the short one.
        boolean hasMoreDescription = longDescription != null && !longDescription.isEmpty();
        boolean showPremiumBadgeIfAddable = false;
        if (ooiDetailed.getType() == OoiType.TOUR) {
            Tour tour = (Tour) ooiDetailed;
            // Missing meta or missing premium info counts as no access, so a premium-labelled tour
            // then sets the badge flag.
            boolean premiumAccess = (tour.getMeta() != null && tour.getMeta().getPremium() != null) && tour.getMeta().getPremium().isUserAccess();
            if (tour.hasLabel(Label.PREMIUM) && !premiumAccess) {
                showPremiumBadgeIfAddable = true;
            }
        }
        if (TextViewUtils.setTextIfPresent(this, shortDescription)) {
            setupReadMore(createClickListener(), hasMoreDescription, showPremiumBadgeIfAddable);
        } else if (TextViewUtils.setTextIfPresent(this, longDescription)) {
            setupReadMore(createClickListener(), false, showPremiumBadgeIfAddable);
            setVisibility(VISIBLE);
        } else {
            // With neither text present the view is hidden.
            setVisibility(GONE);
        }
    }

    private OnClickListener createClickListener() {
        return this::onDescriptionClicked;
    }

    private void onDescriptionClicked(View v) {
        // The listener may still be unset; the tap then does nothing.
        if (listener != null) {
            listener.onAction(VerboseAction.OPEN_DESCRIPTION);
        }
    }

}
