/*
 * Binds a point-of-interest snippet: shared card binding, the category/region row and the teaser.
 * setMaxLines hands the whole line budget to the teaser.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;

public class PoiSnippetView extends SnippetCardView
{

	private TextView categoryText;
	private TextView separatorText;
	private TextView regionText;
	private TextView teaserText;

	PoiSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		categoryText = container.findViewById( R.id.text_category );
		separatorText = container.findViewById( R.id.text_separator );
		regionText = container.findViewById( R.id.text_region );
		teaserText = container.findViewById( R.id.text_teaser );
	}

	@Override
	public void handle( @NonNull PoiSnippet poiSnippet )
	{
		super.handle( poiSnippet );

		setCategoryAndRegion( categoryText, separatorText, regionText, poiSnippet );
		setTextIfPresent( teaserText, poiSnippet.getTeaserText() );
	}

	/**
	 * No line is held back for other rows here; the given count goes straight to the teaser, so 3
	 * means up to three teaser lines.
	 */
	@Override
	protected void setMaxLines( int maxLines )
	{
		teaserText.setMaxLines( maxLines );
	}

}
