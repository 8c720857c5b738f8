/*
 * Shows an OOI's title as selectable text, INVISIBLE until bound. Accessibility reports hide it
 * entirely. Organizations get centred, wrap-width text and, if verified, a trailing badge; tapping
 * the title then sends SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER to the listener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import com.zendelix.showcase.framework.TextViewUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.zendelix.formatter.Formatter;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.SnippetBindable;
import com.zendelix.showcase.content.SnippetLayouts;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.content.verbose.VerboseActionListener;

public class TitleView extends AppCompatTextView implements SnippetBindable, VerboseListenerAware {

    private VerboseActionListener listener;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initVisibility();
    }

    private void initVisibility() {
        if (!isInEditMode()) {
            // INVISIBLE rather than GONE keeps the title's space reserved before binding; editor
            // previews still show it.
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setListener(VerboseActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(OAX oaxToTabBarActivity, GlideRequests glideRequest, Formatter formatter, OoiDetailed ooiDetailed) {
        // The cast requires the detailed object to also be an OoiSnippet; otherwise a
        // ClassCastException is thrown.
        apply(oaxToTabBarActivity, glideRequest, formatter, (OoiSnippet) ooiDetailed);
    }

    @Override
    public void apply(OAX oaxToTabBarActivity, GlideRequests glideRequest, Formatter formatter, OoiSnippet ooiSnippet) {

        // GONE here, unlike INVISIBLE at construction, so accessibility reports free the space.
        if (ooiSnippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
            setVisibility(View.GONE);
            return;
        }

        CharSequence title = SnippetLayouts.getTitle(getContext(), ooiSnippet);
        setText(title);
        TextViewUtils.prepareForDisplay(this);
        setVisibility(VISIBLE);
        setTextIsSelectable(true);

        // Wrapping the width lets the centred text and the trailing badge stay together.
        // getLayoutParams must be non-null, so the view must already have layout params.
        if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);

            if (((OrganizationSnippet) ooiSnippet).hasLabel(Label.VERIFIED)) {
                // The badge goes at the end with 6dp padding, and the title click listener is set
                // only for verified organizations.
                setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 6.0f));
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
                setOnClickListener(this::onVerifiedClicked);
            }
        }
    }

    private void onVerifiedClicked(View view) {
        // setListener must have been called before the verified title is tapped.
        listener.onAction(VerboseAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
    }
}
