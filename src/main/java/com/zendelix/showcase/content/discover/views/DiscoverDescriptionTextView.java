/*
 * Compound view that shows a discover page's logo, title and description, and hides itself when
 * none of them has content. bind sets each part's visibility from the page, and the description's
 * read-more click reports OPEN_DESCRIPTION to the listener given through setActionListener.
 */
package com.zendelix.showcase.content.discover.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.formatter.Formatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.project.DiscoverPage;
import com.zendelix.showcase.content.DescriptionTextView;
import com.zendelix.showcase.content.discover.DiscoverAction;
import com.zendelix.showcase.content.discover.DiscoverActionListener;
import com.zendelix.showcase.content.discover.DiscoverPageView;
import com.zendelix.showcase.content.gallery.DangerImageLoader;
import com.zendelix.showcase.framework.TextViewUtils;

public class DiscoverDescriptionTextView extends LinearLayout implements DiscoverPageView {

	private ImageView logoView;

	private TextView titleView;

	private DescriptionTextView descriptionView;

	private DiscoverActionListener actionListener;

	public DiscoverDescriptionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		inflate(context, R.layout.discover_description_text_view, this);
		setOrientation(VERTICAL);

		logoView = findViewById(R.id.image_logo);

		titleView = findViewById(R.id.text_title);
		descriptionView = findViewById(R.id.description_text_view);

		// Hide this view per default
		if (!isInEditMode()) {
			setVisibility(GONE);
		}
	}

	@Override
	public void bind(OAX oax, Formatter formatter, DiscoverPage discoverPage) {
		// Logo
		Icon logo = discoverPage.getLogo();
		if (logo != null) {
			// The logo loads asynchronously with a cross-fade, while its view is made visible at
			// once, before the image arrives.
			DangerImageLoader.load(getContext(), OAGlide.with(this), null, null, discoverPage.getLogo().getId())
				.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
				.into(logoView);
			logoView.setVisibility(VISIBLE);
		} else {
			logoView.setVisibility(GONE);
		}

		// Title
		String title = discoverPage.getTitle();
		if (title != null) {
			titleView.setVisibility(VISIBLE);
			titleView.setText(title);
		} else {
			titleView.setVisibility(GONE);
		}

		String shortDescription = discoverPage.getTexts() != null ? discoverPage.getTexts().getShort() : null;
		String longDescription = discoverPage.getTexts() != null ? discoverPage.getTexts().getLong() : null;
		// Short text wins over long: when the short text is set, read-more is enabled only if a
		// non-empty long text exists; when only long text exists it is shown directly with
		// read-more off.
		if (TextViewUtils.setTextIfPresent(descriptionView, shortDescription)) {
			descriptionView.setVisibility(VISIBLE);
			descriptionView.setupReadMore(createClickListener(), (longDescription != null && !longDescription.isEmpty()), false);
		} else if (TextViewUtils.setTextIfPresent(descriptionView, longDescription)) {
			descriptionView.setVisibility(VISIBLE);
			descriptionView.setupReadMore(createClickListener(), false, false);
		} else {
			descriptionView.setVisibility(GONE);
		}

		// The container hides only when all three parts are gone; a page with just a title, for
		// example, stays visible.
		if (logoView.getVisibility() == GONE && titleView.getVisibility() == GONE && descriptionView.getVisibility() == GONE) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void setActionListener(DiscoverActionListener actionListener) {
		this.actionListener = actionListener;
	}

	private View.OnClickListener createClickListener() {
		return view -> onOpenClicked(view);
	}

	/**
	 * Clicks arriving before a listener is set, or after it is set to null, are ignored.
	 */
	private void onOpenClicked(View view) {
		if (actionListener != null) {
			actionListener.onAction(DiscoverAction.OPEN_DESCRIPTION);
		}
	}
}
