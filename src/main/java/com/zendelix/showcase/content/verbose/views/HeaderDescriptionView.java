/*
 * Shows a header, a short description, a long description, a top divider and a bottom margin from
 * one inflated layout, and keeps them all hidden until text arrives. Setting either description
 * reveals that text and the bottom margin, and also the header if it already has text, so calling
 * setHeader first lets the header appear together with the description. The divider depends on
 * showSeparator and on whether any description has content. It is recalculated on each description
 * change and on each setSeparatorEnabled call.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.TextViewUtils;

public class HeaderDescriptionView extends LinearLayout {

    private TextView header;
    private TextView description;
    private TextView shortDescription;
    private View divider;
    private View bottomMargin;

    /**
     * While false, updateTopSeparator hides the divider even when forceShow is true.
     */
    private boolean showSeparator;

    public HeaderDescriptionView(Context context) {
        super(context);
        initViews(context, null);
    }

    /**
     * Children are looked up after inflate attaches the layout to this view. Hiding is skipped in
     * the layout editor so previews show every part.
     */
    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_header_description, this);
        setOrientation(VERTICAL);

        divider = findViewById(R.id.divider_view);

        header = findViewById(R.id.text_description_header);
        shortDescription = findViewById(R.id.text_description_short);
        description = findViewById(R.id.text_description_long);
        bottomMargin = findViewById(R.id.bottom_margin_view);

        if (!isInEditMode()) {
            divider.setVisibility(GONE);
            header.setVisibility(GONE);
            shortDescription.setVisibility(GONE);
            description.setVisibility(GONE);
            bottomMargin.setVisibility(GONE);
        }
    }

    /**
     * Forwarding the listener to both description views makes taps on the text reach the same
     * handler as taps on the container.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        description.setOnClickListener(l);
        shortDescription.setOnClickListener(l);
    }

    public boolean hasDescription() {
        return TextViewUtils.hasContent(description) || TextViewUtils.hasContent(shortDescription);
    }

    public void enableSeparator(boolean enable) {
        setSeparatorEnabled(enable, false);
    }

    public void setSeparatorEnabled(boolean enable, boolean forceShow) {
        showSeparator = enable;

        updateTopSeparator(forceShow);
    }

    public void setHeader(String header) {
        setHeaderText(header, false);
    }

    /**
     * Visibility is only ever raised here: a null or empty header, or setVisible false, leaves the
     * current visibility unchanged.
     */
    public void setHeaderText(String header, boolean setVisible) {
        this.header.setText(header);
        if (setVisible && header != null && !header.isEmpty()) {
            this.header.setVisibility(VISIBLE);
        }
    }

    /**
     * Resource id 0 clears the text, so with setVisible true the header stays as it was, because
     * the resolved text is then empty.
     */
    public void setHeaderTextResource(int headerResourceId, boolean setVisible) {
        if (headerResourceId != 0) {
            this.header.setText(headerResourceId);
        } else {
            this.header.setText(null);
        }
        if (setVisible && header.getText() != null && header.getText().length() > 0) {
            this.header.setVisibility(VISIBLE);
        }
    }

    public void setHeader(int headerResourceId) {
        setHeaderTextResource(headerResourceId, false);
    }

    public void setShortDescription(String shortDescription) {
        // setTextIfChanged's result gates all the work, so passing the same text again changes no
        // visibility and no separator.
        if (TextViewUtils.setTextIfChanged(this.shortDescription, shortDescription)) {
            TextViewUtils.prepareForDisplay(this.shortDescription);
            this.shortDescription.setVisibility(VISIBLE);
            bottomMargin.setVisibility(VISIBLE);
            // forceShow is false, so the divider appears only if showSeparator is on; the new text
            // counts through hasDescription.
            updateTopSeparator(false);
            if (TextViewUtils.hasContent(header)) {
                header.setVisibility(VISIBLE);
            }
        }
    }

    public void setDescription(String description) {
        if (TextViewUtils.setTextIfChanged(this.description, description)) {
            TextViewUtils.prepareForDisplay(this.description);
            this.description.setVisibility(VISIBLE);
            bottomMargin.setVisibility(VISIBLE);
            updateTopSeparator(false);
            if (TextViewUtils.hasContent(header)) {
                header.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sets the divider directly and bypasses showSeparator; the next updateTopSeparator call
     * overrides it.
     */
    public void setTopSeparatorVisibility(int visibility) {
        if (divider != null) {
            divider.setVisibility(visibility);
        }
    }

    /**
     * Example: with showSeparator true, no description and forceShow false, the divider is GONE;
     * the same with forceShow true makes it VISIBLE.
     */
    private void updateTopSeparator(boolean forceShow) {
        if (showSeparator && (hasDescription() || forceShow)) {
            setTopSeparatorVisibility(VISIBLE);
        } else {
            setTopSeparatorVisibility(GONE);
        }
    }
}
