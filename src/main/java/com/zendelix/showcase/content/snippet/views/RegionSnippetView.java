/*
 * Binds a region snippet: shared card binding, the category/region row and the teaser with the
 * full line budget. It also overrides the community rating check so that regions report none.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;

public class RegionSnippetView extends SnippetCardView
{

	private TextView categoryText;
	private TextView separatorText;
	private TextView regionText;
	private TextView teaserText;

	RegionSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		categoryText = container.findViewById( R.id.text_category );
		separatorText = container.findViewById( R.id.text_separator );
		regionText = container.findViewById( R.id.text_region );
		teaserText = container.findViewById( R.id.text_teaser );
	}

	@Override
	public void handle( @NonNull RegionSnippet regionSnippet )
	{
		super.handle( regionSnippet );

		setCategoryAndRegion( categoryText, separatorText, regionText, regionSnippet );
		setTextIfPresent( teaserText, regionSnippet.getTeaserText() );
	}

	@Override
	protected void setMaxLines( int maxLines )
	{
		teaserText.setMaxLines( maxLines );
	}

	/**
	 * Returns false for every region snippet, whatever its data, so no region is treated as having
	 * a community rating.
	 */
	@Override
	protected boolean hasCommunityRating( OoiSnippet ooiSnippet )
	{
		return false;
	}
}
